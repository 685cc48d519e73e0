/*
 * Script-driven alert dialog that, unlike the view widgets, owns its id and is never added to the
 * page layout. Construction applies the title, the text and up to three buttons from the parameter
 * string. invoke then updates the title and text, shows or closes the dialog on the UI thread, and
 * toggles click reporting. Button presses become onclick(index) calls in the page.
 */
package cn.fensadex.jsbridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.fensadex.browser.AndroidApp;

import java.util.List;
import java.util.Map;

/**
 * 对话框: 不是View, 自带ID
 */
public class DialogWidget implements DialogInterface.OnClickListener, WidgetBridge {
	
	// buttons 数组的第几个按钮
	private static final int[] BUTTONS = {DialogInterface.BUTTON_POSITIVE,
		DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
	
	private final int id;
	private final AlertDialog dialog;
	private AppWebView listener;
	private String lastError;
	private String title = "";
	private String text = "";
	/**
	 * Click reporting is off by default, so until setEvent('click', truthy) is called a button
	 * press only dismisses the dialog.
	 */
	private boolean clickEvent = false;
	
	public DialogWidget(Context context, String info, AppWebView page) {
		listener = page;
		id = WidgetUtil.nextId();
		dialog = new AlertDialog.Builder(context).create();
		Map<String, String> values = AndroidApp.parseParams(info);
		setValues(values);
		// 没给 buttons 时只有一个确定按钮
		if (values == null || !values.containsKey("buttons")) {
			dialog.setButton(BUTTONS[0], context.getText(android.R.string.ok), this);
		}
	}
	
	private void setValues(Map<String, String> values) {
		if (values == null || values.size() < 1) return;
		for (String key : values.keySet()) {
			String value = values.get(key);
			if (key.equals("title")) {
				title = value;
				dialog.setTitle(value);
			} else if (key.equals("text")) {
				text = value;
				dialog.setMessage(value);
			} else if (key.equals("buttons")) {
				List<String> buttons = WidgetUtil.parseItems(value);
				// Entries beyond the third are ignored. The first entry becomes the positive
				// button, the second the negative, and the third the neutral.
				for (int i = 0; i < buttons.size() && i < BUTTONS.length; i++) {
					dialog.setButton(BUTTONS[i], buttons.get(i), this);
				}
			}
		}
	}
	
	public int getId() {
		return id;
	}
	
	public String getMethods() {
		return "setTitle getTitle setText getText show close setEvent lastError";
	}
	
	public String getError() {
		return lastError;
	}

	public String invoke(int requestId, String[] args, AppWebView listener) {
		String method = args[2];
		String result = null;
		// Reading lastError leaves it set. Every other call clears it first.
		if (method.equals("lastError")) {
			if (lastError == null) return "";
			return lastError;
		}
		int argc = args.length - 3;
		lastError = null;
		if (method.equals("setEvent")) {
			if (args[3].equals("click")) {
				clickEvent = !AndroidApp.isFalsy(args[4]);
				result = "true";
			} else {
				result = "false";
			}
		} else if (method.equals("setTitle")) {
			if (argc != 1) {
				args[1] = "setTitle(string)";
				result = "void";
			} else {
				// The new title is stored at once, so getTitle returns it even before the UI
				// thread applies it.
				title = args[3];
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						dialog.setTitle(title);
					}
				});
				result = "void";
			}
		} else if (method.equals("getTitle")) {
			result = title;
		} else if (method.equals("setText")) {
			if (argc != 1) {
				args[1] = "setText(string)";
				result = "void";
			} else {
				text = args[3];
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						dialog.setMessage(text);
					}
				});
				result = "void";
			}
		} else if (method.equals("getText")) {
			result = text;
		} else if (method.equals("show")) {
			WidgetUtil.runOnUi(listener, new Runnable() {
				public void run() {
					dialog.show();
				}
			});
			result = "void";
		} else if (method.equals("close")) {
			WidgetUtil.runOnUi(listener, new Runnable() {
				public void run() {
					dialog.dismiss();
				}
			});
			result = "void";
		} else {
			// An unknown method leaves the result as "null" and sets lastError to "Usage:
			// Dialog.<name> not found".
			args[1] = method + " not found";
		}
		if (result == null) result = "null";
		if (args[1] != null) {
			lastError = "Usage: Dialog." + args[1];
		}
		return result;
	}

	public void onClick(DialogInterface d, int which) {
		if (!clickEvent) return;
		// Maps the platform button constant back to its position in the buttons list; for example,
		// BUTTON_NEGATIVE gives 1. A constant not in BUTTONS yields 3.
		int button = 0;
		while (button < BUTTONS.length && BUTTONS[button] != which) button++;
		String key = AndroidApp.objectId(id);
		String script = key + ".onclick(" + button + ")";
		if (listener != null)
			listener.evalJs(script);
	}

}
