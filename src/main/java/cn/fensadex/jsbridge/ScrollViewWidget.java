/*
 * Scrolling container for other page widgets. Children are held in an inner AbsoluteLayout that is
 * the ScrollView's single child, so their left/top positions still apply. add moves an existing
 * widget, found by its object id, from its current parent into that layout. scrollTo moves the
 * viewport, and the container raises no events.
 */
package cn.fensadex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ScrollView;

import cn.fensadex.browser.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
@SuppressWarnings("deprecation")
public class ScrollViewWidget extends ScrollView implements WidgetBridge {
	
	private String lastError;
	// 子控件放在这里, 保留它们的 left/top
	private final AbsoluteLayout content;
	
	public ScrollViewWidget(Context context, String info, AppWebView page) {
		super(context);
		setId(WidgetUtil.nextId());
		content = new AbsoluteLayout(context);
		addView(content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setValues(AndroidApp.parseParams(info));
		WidgetUtil.addToPage(this, page);
	}
	
	private void setValues(Map<String, String> values) {
		if (values == null || values.size() < 1) return;
		for (String key : values.keySet()) {
			WidgetUtil.setProperty(this, key, values.get(key));
		}
	}
	
	public String getMethods() {
		return "add scrollTo " + WidgetUtil.commonMethods();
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
			result = "false";
		} else if (method.equals("add")) {
			if (argc != 1) {
				args[1] = "add(widget)";
				result = "void";
			} else {
				// The id string is turned into a number and looked up among the page's registered
				// objects. An unknown id gives "false" without touching any view.
				final View child = (View) listener.getJsObject(AndroidApp.parseObjectId(args[3]));
				if (child == null) {
					result = "false";
				} else {
					// This runs on the UI thread. The view is detached from its current parent
					// first, because a view can have only one parent.
					WidgetUtil.runOnUi(listener, new Runnable() {
						public void run() {
							((ViewGroup) child.getParent()).removeView(child);
							content.addView(child);
						}
					});
					result = "true";
				}
			}
		} else if (method.equals("scrollTo")) {
			if (argc != 2) {
				args[1] = "scrollTo(x, y)";
				result = "void";
			} else {
				// Both offsets are parsed before posting, so a malformed number throws from invoke
				// itself rather than on the UI thread.
				final int x = Integer.parseInt(args[3]);
				final int y = Integer.parseInt(args[4]);
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						scrollTo(x, y);
					}
				});
				result = "void";
			}
		} else {
			result = WidgetUtil.invokeCommon(this, args, listener);
		}
		if (result == null) result = "null";
		if (args[1] != null) {
			lastError = "Usage: ScrollView." + args[1];
		}
		return result;
	}

}
