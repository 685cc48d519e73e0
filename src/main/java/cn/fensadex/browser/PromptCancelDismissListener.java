/*
 * Cancelling a JavaScript prompt dialog without pressing a button also cancels its JsPromptResult,
 * so the waiting script gets null, the same as with the cancel button.
 */
package cn.fensadex.browser;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class PromptCancelDismissListener implements
		android.content.DialogInterface.OnCancelListener {
	final BrowserChromeClient chromeClient;
	final JsPromptResult result;

	PromptCancelDismissListener(BrowserChromeClient chromeClient,
			JsPromptResult result) {
		this.chromeClient = chromeClient;
		this.result = result;
	}

	public void onCancel(DialogInterface dialog) {
		result.cancel();
	}
}
