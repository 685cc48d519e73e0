/*
 * Clicking the bound view finishes the BrowserActivity, closing the browser screen.
 */
package cn.fensadex.browser;

import android.view.View;

class FinishClickListener implements android.view.View.OnClickListener {
	final BrowserActivity activity;

	FinishClickListener(BrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
