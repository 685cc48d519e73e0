/*
 * Native Android button embedded in a web page and driven from JavaScript. The constructor parses
 * an info string into properties, applies them, assigns a fresh id and attaches the view to the
 * page. invoke then dispatches string commands from the page and posts view changes to the UI
 * thread through WidgetUtil.runOnUi. Each invoke first clears lastError, and any usage text left
 * in args[1] becomes the new lastError, which the lastError command reads back. Once setEvent
 * turns clicks on, each click runs the widget's onclick handler in the page.
 */
package cn.fensadex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import cn.fensadex.browser.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class ButtonWidget extends Button implements View.OnClickListener, WidgetBridge {
	
	/**
	 * Page that receives onclick scripts; set once by the constructor.
	 */
	private AppWebView listener;
	/**
	 * Usage message from the last invoke, or null when that call succeeded.
	 */
	private String lastError;
	
	protected ButtonWidget() {
		super(null);
	}
	
	public ButtonWidget(Context context, String info, AppWebView page) {
		super(context);
		listener = page;
		setId(WidgetUtil.nextId());
		// Properties are applied before addToPage, so the view is already configured when it
		// enters the page.
		setValues(AndroidApp.parseParams(info));
		WidgetUtil.addToPage(this, page);
	}
	
	private void setValues(Map<String, String> values) {
		if (values == null || values.size() < 1) return;
		for (String key : values.keySet()) {
			String value = values.get(key);
	        if (key.equals("enabled")) {
	        	setEnabled(!AndroidApp.isFalsy(value));
	        } else if (key.equals("text")) {
	        	setText(value);
	        } else if (key.equals("color")) {
	        	// An unparseable color makes Color.parseColor throw IllegalArgumentException out
	        	// of the constructor.
	        	setTextColor(Color.parseColor(value));
	        } else if (key.equals("align")) {
	        	setGravity(WidgetUtil.parseAlign(value));
	        } else if (key.equals("multiline")) {
	        	// The value is inverted for setSingleLine: a falsy value such as "false" makes the
	        	// button single-line.
	        	setSingleLine(AndroidApp.isFalsy(value));
	        } else {
				// Keys not handled here go to WidgetUtil.setProperty, so shared properties are
				// handled in one place.
				WidgetUtil.setProperty(this, key, value);
			}
		}
	}
	
	public String getMethods() {
		return "setText getText setColor getColor setAlign getAlign setEnabled isEnabled setPadding " +
			WidgetUtil.commonMethods();
	}
	
	public String getError() {
		return lastError;
	}

	/**
	 * args[2] holds the method name and args[3] onward its arguments. args[1] is a usage slot that
	 * a branch fills when the arguments are wrong.
	 */
	public String invoke(int id, String[] args,	AppWebView listener) {
		String method = args[2];
        String result = null;
        // This is answered before lastError is cleared, so reading the error does not erase it.
        if (method.equals("lastError")) {
        	if (lastError == null) return "";
        	return lastError;
        }
		int argc = args.length - 3;
        lastError = null;
        if (method.equals("setEvent")) {
            if (args[3].equals("click")) {
            	final boolean listen = !AndroidApp.isFalsy(args[4]);
            	// The listener change is posted to the UI thread, but "true" is returned at once
            	// without waiting for it to run.
            	WidgetUtil.runOnUi(listener, new Runnable() {
            		public void run() {
            			setOnClickListener(listen ? ButtonWidget.this : null);
            		}
            	});
            	result = "true";
            } else {
            	result = "false";
            }
        } else if (method.equals("setEnabled")) {
        	if (argc != 1) {
        		args[1] = "setEnabled(boolean)";
        		result = "void";
        	} else {
                final boolean enabled = !AndroidApp.isFalsy(args[3]);
                WidgetUtil.runOnUi(listener, new Runnable() {
                	public void run() {
                		setEnabled(enabled);
                	}
                });
        		result = "void";
        	}
        } else if (method.equals("isEnabled")) {
        	result = isEnabled() + "";
        } else if (method.equals("setPadding")) {
            if (argc > 0) {
                final int top, right, bottom, left;
                // CSS shorthand order: one value sets all sides, two give vertical then
                // horizontal, three give top, horizontal, bottom, and four give top, right,
                // bottom, left. For example, "5","10" gives top=bottom=5 and left=right=10. A
                // non-numeric value throws NumberFormatException.
                if (argc == 1) {
                	top = right = bottom = left = Integer.parseInt(args[3]);
                } else if (argc == 2) {
                    top = bottom = Integer.parseInt(args[3]);
                    right = left = Integer.parseInt(args[4]);
                } else {
                    top = Integer.parseInt(args[3]);
                    right = Integer.parseInt(args[4]);
                    bottom = Integer.parseInt(args[5]);
                    left = argc > 3 ? Integer.parseInt(args[6]) : right;
                }
                WidgetUtil.runOnUi(listener, new Runnable() {
                	public void run() {
                		// Android's setPadding takes left, top, right, bottom, which is not the
                		// order parsed above.
                		setPadding(left, top, right, bottom);
                	}
                });
                result = "void";
            } else {
                args[1] = "setPadding(same as css)";
                result = "void";
            }
        } else {
        	// Unknown methods try the text, color and common handlers in turn, and the first
        	// non-null result wins.
        	result = WidgetUtil.invokeText(this, args, listener);
        	if (result == null) result = WidgetUtil.invokeColor(this, args, listener);
        	if (result == null) result = WidgetUtil.invokeCommon(this, args, listener);
        }
        // A null result is returned as the string "null".
        if (result == null) result = "null";
		if (args[1] != null) {
			lastError = "Usage: Button." + args[1];
		}
		return result;
	}

	public void onClick(View v) {
		// The script calls onclick on the page-side object named by this view's id.
		String id = AndroidApp.objectId(getId());
		String script = id + ".onclick()";
		if (listener != null)
			listener.evalJs(script);
	}

}
