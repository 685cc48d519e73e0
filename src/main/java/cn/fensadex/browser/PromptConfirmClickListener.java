/*
 * OK on a JavaScript prompt dialog confirms the pending JsPromptResult with the text now in the
 * input field, which the script's prompt call then returns; an empty field gives an empty string.
 */
package cn.fensadex.browser;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

class PromptConfirmClickListener implements
		android.content.DialogInterface.OnClickListener {
	final BrowserChromeClient chromeClient;
	final JsPromptResult result;
	final EditText input;

	PromptConfirmClickListener(BrowserChromeClient chromeClient,
			JsPromptResult result, EditText text) {
		this.chromeClient = chromeClient;
		this.result = result;
		this.input = text;
	}

	public void onClick(DialogInterface dialog, int which) {
		result.confirm(input.getText().toString());
	}
}
