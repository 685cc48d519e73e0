/*
 * Adds nothing to DatePickCancelListener; it only gives time pickers their own type.
 */
package cn.fensadex.jsbridge;

class TimePickCancelListener extends DatePickCancelListener {
	
	TimePickCancelListener(AppBridge host) {
		super(host);
	}

}
