/*
 * Puts a read-only text label on the page. It keeps no page reference because it sends no events.
 * invoke tries WidgetUtil.invokeText, invokeColor and invokeCommon in turn and stops at the first
 * that returns non-null.
 */
package cn.fensadex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import cn.fensadex.browser.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class TextViewWidget extends TextView implements WidgetBridge {
	
	private String lastError;
	
	public TextViewWidget(Context context, String info, AppWebView page) {
		super(context);
		setId(WidgetUtil.nextId());
		setValues(AndroidApp.parseParams(info));
		WidgetUtil.addToPage(this, page);
	}
	
	private void setValues(Map<String, String> values) {
		if (values == null || values.size() < 1) return;
		for (String key : values.keySet()) {
			String value = values.get(key);
			if (key.equals("text")) {
				setText(value);
			} else if (key.equals("color")) {
				// Color.parseColor throws IllegalArgumentException for colour text it does not
				// know, and that exception escapes the constructor.
				setTextColor(Color.parseColor(value));
			} else if (key.equals("align")) {
				setGravity(WidgetUtil.parseAlign(value));
			} else {
				WidgetUtil.setProperty(this, key, value);
			}
		}
	}
	
	public String getMethods() {
		return "setText getText setColor getColor setAlign getAlign " +
			WidgetUtil.commonMethods();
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
		if (method.equals("setEvent")) {
			// setEvent always answers "false" because a label has no events to turn on.
			result = "false";
		} else {
			result = WidgetUtil.invokeText(this, args, listener);
			if (result == null) result = WidgetUtil.invokeColor(this, args, listener);
			if (result == null) result = WidgetUtil.invokeCommon(this, args, listener);
		}
		if (result == null) result = "null";
		if (args[1] != null) {
			lastError = "Usage: TextView." + args[1];
		}
		return result;
	}

}
