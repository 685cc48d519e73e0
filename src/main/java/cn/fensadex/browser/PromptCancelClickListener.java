/*
 * The neutral button of a JavaScript prompt dialog cancels the pending JsPromptResult, so the
 * script's prompt call returns null rather than any typed text.
 */
package cn.fensadex.browser;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class PromptCancelClickListener implements
		android.content.DialogInterface.OnClickListener {
	final BrowserChromeClient chromeClient;
	final JsPromptResult result;

	PromptCancelClickListener(BrowserChromeClient chromeClient,
			JsPromptResult result) {
		this.chromeClient = chromeClient;
		this.result = result;
	}

	public void onClick(DialogInterface dialog, int which) {
		result.cancel();
	}
}
