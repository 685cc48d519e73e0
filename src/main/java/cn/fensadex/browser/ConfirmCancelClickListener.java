/*
 * Holds the JsResult handed over by the chrome client and cancels it on click. The dialog and the
 * button index are ignored, so any button wired to this listener cancels.
 */
package cn.fensadex.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Cancel button of a JavaScript confirm(): makes the page's confirm() return false.
 */
class ConfirmCancelClickListener implements
		android.content.DialogInterface.OnClickListener {
	final BrowserChromeClient chromeClient;
	final JsResult result;

	ConfirmCancelClickListener(BrowserChromeClient chromeClient, JsResult result) {
		this.chromeClient = chromeClient;
		this.result = result;
	}

	public void onClick(DialogInterface dialog, int which) {
		result.cancel();
	}
}
