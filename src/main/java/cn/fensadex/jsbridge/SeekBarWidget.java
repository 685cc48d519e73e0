package cn.fensadex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.SeekBar;

import cn.fensadex.browser.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class SeekBarWidget extends SeekBar implements SeekBar.OnSeekBarChangeListener, WidgetBridge {
	
	private AppWebView listener;
	private String lastError;
	
	public SeekBarWidget(Context context, String info, AppWebView page) {
		super(context);
		listener = page;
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
			if (args[3].equals("change")) {
				final boolean escape = !AndroidApp.isTruthy(args[4]);
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						setOnSeekBarChangeListener(escape ? SeekBarWidget.this : null);
					}
				});
				result = "true";
			} else {
				result = "false";
			}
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
			lastError = "Usage: SeekBar." + args[1];
		}
		return result;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser) return;
		String id = AndroidApp.objectId(getId());
		String script = id + ".onchange(" + progress + ")";
		if (listener != null)
			listener.evalJs(script);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
