/*
 * Dialog button handler that sends the picker's hour and minute to the page as the result of the
 * given request.
 */
package cn.fensadex.jsbridge;

import android.content.DialogInterface;
import android.widget.TimePicker;

class TimePickerListener implements DialogInterface.OnClickListener {
	final AppBridge host;
	final AppWebView page;
	final int requestId;
	final TimePicker picker;
	
	TimePickerListener(AppBridge host, AppWebView page, int requestId, TimePicker picker) {
		this.host = host;
		this.page = page;
		this.requestId = requestId;
		this.picker = picker;
	}

	public void onClick(DialogInterface dialog, int which) {
		// Numbers are not padded, so hour 9 and minute 5 give "9:5".
		host.app.sendResult(page, "app", requestId, picker.getCurrentHour() + ":" + picker.getCurrentMinute());
	}

}
