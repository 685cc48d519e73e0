/*
 * Holds the JsResult handed over by the chrome client and confirms it on click. The dialog and the
 * button index are ignored, so any button wired to this listener confirms.
 */
package cn.fensadex.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * OK button of a JavaScript confirm(): makes the page's confirm() return true.
 */
class ConfirmOkClickListener implements
		android.content.DialogInterface.OnClickListener {
	final BrowserChromeClient chromeClient;
	final JsResult result;

	ConfirmOkClickListener(BrowserChromeClient chromeClient, JsResult result) {
		this.chromeClient = chromeClient;
		this.result = result;
	}

	public void onClick(DialogInterface dialog, int which) {
		result.confirm();
	}
}
