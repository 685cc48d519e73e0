/*
 * Puts an editable text field on the page. The constructor applies the text, hint, password and
 * align keys and passes any other key to WidgetUtil.setProperty. invoke handles the hint and
 * password calls itself. It then tries WidgetUtil.invokeText for text and alignment, and
 * WidgetUtil.invokeCommon for position, visibility and background. The changeEvent flag decides
 * whether each text change calls the page object's onchange, whether the user typed it or script
 * set it.
 */
package cn.fensadex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import cn.fensadex.browser.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class TextFieldWidget extends EditText implements WidgetBridge {
	
	private AppWebView listener;
	private String lastError;
	/**
	 * Stays off until the page asks for it, so the text set in the constructor never reaches the
	 * page as a change event.
	 */
	private boolean changeEvent = false;
	
	public TextFieldWidget(Context context, String info, AppWebView page) {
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
			if (key.equals("text")) {
				setText(value);
			} else if (key.equals("hint")) {
				setHint(value);
			} else if (key.equals("password")) {
				setPassword(!AndroidApp.isFalsy(value));
			} else if (key.equals("align")) {
				setGravity(WidgetUtil.parseAlign(value));
			} else {
				WidgetUtil.setProperty(this, key, value);
			}
		}
	}
	
	private void setPassword(boolean password) {
		// Password mode is a transformation method. A null method shows the text plainly, and
		// isPassword tests for a PasswordTransformationMethod.
		setTransformationMethod(password ? PasswordTransformationMethod.getInstance() : null);
	}
	
	public String getMethods() {
		return "setText getText setHint getHint setPassword isPassword setAlign getAlign " +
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
		int argc = args.length - 3;
		lastError = null;
		if (method.equals("setEvent")) {
			if (args[3].equals("change")) {
				// No listener is installed here. The flag is only read by onTextChanged, so it is
				// set directly rather than through runOnUi.
				changeEvent = !AndroidApp.isFalsy(args[4]);
				result = "true";
			} else {
				result = "false";
			}
		} else if (method.equals("setHint")) {
			if (argc != 1) {
				args[1] = "setHint(string)";
				result = "void";
			} else {
				final String hint = args[3];
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						setHint(hint);
					}
				});
				result = "void";
			}
		} else if (method.equals("getHint")) {
			result = getHint() + "";
		} else if (method.equals("setPassword")) {
			if (argc != 1) {
				args[1] = "setPassword(boolean)";
				result = "void";
			} else {
				final boolean password = !AndroidApp.isFalsy(args[3]);
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						setPassword(password);
					}
				});
				result = "void";
			}
		} else if (method.equals("isPassword")) {
			result = (getTransformationMethod() instanceof PasswordTransformationMethod) + "";
		} else {
			result = WidgetUtil.invokeText(this, args, listener);
			if (result == null) result = WidgetUtil.invokeCommon(this, args, listener);
		}
		if (result == null) result = "null";
		if (args[1] != null) {
			lastError = "Usage: TextField." + args[1];
		}
		return result;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		// The super call runs first so the view's own handling of the edit is kept. The event is
		// sent after it, and text set by script through setText triggers it too.
		super.onTextChanged(text, start, before, after);
		if (!changeEvent) return;
		String id = AndroidApp.objectId(getId());
		String script = id + ".onchange()";
		if (listener != null)
			listener.evalJs(script);
	}

}
