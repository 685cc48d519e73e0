/*
 * Sets the given view to GONE when the animation it listens to ends, so a view animated away stops
 * taking space; a null target is ignored, and start and repeat do nothing.
 */
package cn.fensadex.browser;

import android.view.View;
import android.view.animation.Animation;

class HideAfterAnimationListener implements Animation.AnimationListener{
	final BrowserActivity activity;

	public HideAfterAnimationListener(BrowserActivity browserActivity, View closed) {
		super();
		this.activity = browserActivity;
		target = closed;
	}

	private View target;

	public void onAnimationEnd(Animation animation) {
		if(target!=null)
			target.setVisibility(View.GONE);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
