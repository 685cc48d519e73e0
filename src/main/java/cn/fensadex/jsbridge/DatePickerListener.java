/*
 * Dialog button handler that reads the picker's date and sends it to the page as the result of the
 * given request, formatted as a zero-padded year-month-day.
 */
package cn.fensadex.jsbridge;

import android.content.DialogInterface;
import android.widget.DatePicker;

class DatePickerListener implements DialogInterface.OnClickListener {
	final AppBridge host;
	final DatePicker picker;
	final AppWebView page;
	final int requestId;
	
	DatePickerListener(AppBridge host, DatePicker picker, AppWebView page, int requestId) {
		this.host = host;
		this.picker = picker;
		this.page = page;
		this.requestId = requestId;
	}

	public void onClick(DialogInterface dialog, int which) {
		// The picker's month is zero-based, so 1 is added to give 1 to 12.
		String value = String.format("%04d-%02d-%02d",
				picker.getYear(),
				picker.getMonth() + 1,
				picker.getDayOfMonth() );
		host.app.sendResult(page, "app", requestId, value);
	}

}
