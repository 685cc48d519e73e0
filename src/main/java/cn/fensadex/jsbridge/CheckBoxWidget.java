/*
 * Native Android check box embedded in a web page, built and driven like the button widget:
 * info-string properties at construction, string commands through invoke, and clicks forwarded as
 * an onclick script. Only the checked state has its own commands; everything else goes to
 * WidgetUtil's shared property and method handlers.
 */
package cn.fensadex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import cn.fensadex.browser.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class CheckBoxWidget extends CheckBox implements View.OnClickListener, WidgetBridge {
	
	private AppWebView listener;
	private String lastError;

	protected CheckBoxWidget() {
		super(null);
	}
	
	public CheckBoxWidget(Context context, String info, AppWebView page) {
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
	        if (key.equals("checked")) {
	        	// Any value that AndroidApp.isFalsy does not reject counts as checked.
	        	setChecked(!AndroidApp.isFalsy(value));
	        } else {
				WidgetUtil.setProperty(this, key, value);
			}
		}
	}
	
	public String getMethods() {
		return "isChecked setChecked " +WidgetUtil.commonMethods();
	}
	
	public String getError() {
		return lastError;
	}

	public String invoke(int id, String[] args, AppWebView listener) {
		String method = args[2];
        String result = null;
        // This is returned before lastError is reset, so the message survives being read.
        if (method.equals("lastError")) {
        	if (lastError == null) return "";
        	return lastError;
        }
		int argc = args.length - 3;
        lastError = null;
        if (method.equals("setEvent")) {
            // args[4] is read before the event name is checked, so every setEvent call needs two
            // arguments.
            final boolean listen = !AndroidApp.isFalsy(args[4]);
            if (args[3].equals("click")) {
            	WidgetUtil.runOnUi(listener, new Runnable() {
            		public void run() {
            			setOnClickListener(listen ? CheckBoxWidget.this : null);
            		}
            	});
            	result = "true";
            } else {
            	result = "false";
            }
        } else if (method.equals("isChecked")) {
        	result = isChecked() + "";
        } else if (method.equals("setChecked")) {
        	// Exactly one argument is required. Otherwise the usage text is stored and "void" is
        	// still returned.
        	if (argc != 1) {
        		args[1] = "setChecked(boolean)";
        		result = "void";
        	} else {
                final boolean checked = !AndroidApp.isFalsy(args[3]);
                WidgetUtil.runOnUi(listener, new Runnable() {
                	public void run() {
                		setChecked(checked);
                	}
                });
        		result = "void";
        	}
        } else {
        	// Only the common handler is tried here; the button also tries the text and color
        	// handlers.
        	result = WidgetUtil.invokeCommon(this, args, listener);
        }
		if (result == null) result = "null";
		// A filled usage slot becomes the error reported by the next lastError call.
		if (args[1] != null) {
			lastError = "Usage: CheckBox." + args[1];
		}
		return result;
	}

	public void onClick(View v) {
		String id = AndroidApp.objectId(getId());
		String script = id + ".onclick()";
		if (listener != null)
			listener.evalJs(script);
	}

}
