/*
 * Ends the page-load transition: when the cover's slide-out finishes, the BrowserView's cover
 * image is set to GONE if there is one; start and repeat events are ignored.
 */
package cn.fensadex.browser;

import android.view.View;
import android.view.animation.Animation;

class ProgressHideListener implements Animation.AnimationListener{
	final BrowserChromeClient chromeClient;

	ProgressHideListener(BrowserChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}

	public void onAnimationEnd(Animation animation) {
		if(chromeClient.view.cover!=null)
			chromeClient.view.cover.setVisibility(View.GONE);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
