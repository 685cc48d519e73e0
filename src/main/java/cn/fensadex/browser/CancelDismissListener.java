/*
 * When a JavaScript confirm dialog is cancelled instead of answered, this cancels its pending
 * JsResult, so the script's confirm call returns false.
 */
package cn.fensadex.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

class CancelDismissListener implements
		android.content.DialogInterface.OnCancelListener {
	final BrowserChromeClient chromeClient;
	final JsResult result;

	CancelDismissListener(BrowserChromeClient chromeClient, JsResult result) {
		this.chromeClient = chromeClient;
		this.result = result;
	}

	public void onCancel(DialogInterface dialog) {
		result.cancel();
	}
}
