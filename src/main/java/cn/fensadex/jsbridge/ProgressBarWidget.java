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
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		setId(WidgetUtil.nextId());
		setValues(AndroidApp.parseParams(info));
		WidgetUtil.addToPage(this, page);
	}
	
	private void setValues(Map<String, String> values) {
		if (values == null || values.size() < 1) return;
		for (String key : values.keySet()) {
			String value = values.get(key);
			if (key.equals("max")) {
				setMax(Integer.parseInt(value));
			} else if (!key.equals("value")) {
				WidgetUtil.setProperty(this, key, value);
			}
		}
		// value after max
		if (values.containsKey("value")) {
			setProgress(Integer.parseInt(values.get("value")));
		}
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
		int noArgs = args.length - 3;
		lastError = null;
		if (method.equals("setEvent")) {
			result = "false";
		} else if (method.equals("setMax")) {
			if (noArgs != 1) {
				args[1] = "setMax(int)";
				result = "void";
			} else {
				final int max = Integer.parseInt(args[3]);
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						setMax(max);
					}
				});
				result = "void";
			}
		} else if (method.equals("getMax")) {
			result = getMax() + "";
		} else if (method.equals("setValue")) {
			if (noArgs != 1) {
				args[1] = "setValue(int)";
				result = "void";
			} else {
				final int value = Integer.parseInt(args[3]);
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						setProgress(value);
					}
				});
				result = "void";
			}
		} else if (method.equals("getValue")) {
			result = getProgress() + "";
		} else {
			result = WidgetUtil.invokeCommon(this, args, listener);
		}
		if (result == null) result = "null";
		if (args[1] != null) {
			lastError = "Usage: ProgressBar." + args[1];
		}
		return result;
	}

}
