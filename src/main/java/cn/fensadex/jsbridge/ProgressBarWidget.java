/*
 * Horizontal progress bar whose range and value come from the parameter string and from script
 * calls. Range handling is shared: WidgetUtil.setRangeValues runs at construction and invokeRange
 * handles calls. invokeRange returns null when the method is not a range method, so invokeCommon
 * can try it next.
 */
package cn.fensadex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ProgressBar;

import cn.fensadex.browser.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class ProgressBarWidget extends ProgressBar implements WidgetBridge {
	
	private String lastError;
	
	public ProgressBarWidget(Context context, String info, AppWebView page) {
		// progressBarStyleHorizontal gives a determinate bar instead of the default spinning
		// indicator.
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		setId(WidgetUtil.nextId());
		setValues(AndroidApp.parseParams(info));
		WidgetUtil.addToPage(this, page);
	}
	
	private void setValues(Map<String, String> values) {
		WidgetUtil.setRangeValues(this, values);
	}
	
	public String getMethods() {
		return "setMax getMax setValue getValue " + WidgetUtil.commonMethods();
	}
	
	public String getError() {
		return lastError;
	}

	public String invoke(int id, String[] args, AppWebView listener) {
		String method = args[2];
		String result = null;
		if (method.equals("lastError")) {
			if (lastError == null) return "";
			return lastError;
		}
		lastError = null;
		// The bar raises no events, so every setEvent request is declined with "false".
		if (method.equals("setEvent")) {
			result = "false";
		} else {
			result = WidgetUtil.invokeRange(this, args, listener);
			if (result == null) result = WidgetUtil.invokeCommon(this, args, listener);
		}
		if (result == null) result = "null";
		if (args[1] != null) {
			lastError = "Usage: ProgressBar." + args[1];
		}
		return result;
	}

}
