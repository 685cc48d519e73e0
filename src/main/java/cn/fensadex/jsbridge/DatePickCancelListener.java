/*
 * Cancels the dialog that delivered the click, whatever button index was pressed.
 */
package cn.fensadex.jsbridge;

import android.content.DialogInterface;

class DatePickCancelListener implements DialogInterface.OnClickListener {
	final AppBridge host;
	
	DatePickCancelListener(AppBridge host) {
		this.host = host;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

}
