/*
 * Returning true from onKey consumes every key event, back included, so dialogs built with this
 * listener do not react to keys.
 */
package cn.fensadex.browser;

import android.content.DialogInterface;
import android.view.KeyEvent;

class KeyIgnoreListener implements DialogInterface.OnKeyListener{
	final BrowserChromeClient chromeClient;

	KeyIgnoreListener(BrowserChromeClient chromeClient) {
		this.chromeClient = chromeClient;
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return true;
	}
}
