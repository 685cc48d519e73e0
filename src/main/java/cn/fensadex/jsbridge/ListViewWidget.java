/*
 * Scrollable list of text items that a page builds from a parameter string and updates through
 * invoke. Items arrive as a serialized array, are parsed by WidgetUtil.parseItems and are shown
 * through a one-line ArrayAdapter. getItems serializes the current adapter back. When click events
 * are enabled, each tap runs the element's onclick(position) in the page.
 */
package cn.fensadex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.fensadex.browser.AndroidApp;

import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class ListViewWidget extends ListView implements AdapterView.OnItemClickListener, WidgetBridge {
	
	private AppWebView listener;
	private String lastError;
	
	public ListViewWidget(Context context, String info, AppWebView page) {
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
			if (key.equals("items")) {
				setItems(WidgetUtil.parseItems(value));
			} else {
				WidgetUtil.setProperty(this, key, value);
			}
		}
	}
	
	/**
	 * Each call installs a new adapter, so the old list is replaced entirely rather than appended
	 * to.
	 */
	private void setItems(List<String> items) {
		setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, items));
	}
	
	public String getMethods() {
		return "setItems getItems " + WidgetUtil.commonMethods();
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
		// argc counts the arguments after the method name at args[2]. A wrong count stores usage
		// text in args[1], which the tail turns into, for example, lastError "Usage:
		// ListView.setItems(array)".
		int argc = args.length - 3;
		lastError = null;
		if (method.equals("setEvent")) {
			if (args[3].equals("click")) {
				final boolean listen = !AndroidApp.isFalsy(args[4]);
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						setOnItemClickListener(listen ? ListViewWidget.this : null);
					}
				});
				result = "true";
			} else {
				result = "false";
			}
		} else if (method.equals("setItems")) {
			if (argc != 1) {
				args[1] = "setItems(array)";
				result = "void";
			} else {
				final List<String> items = WidgetUtil.parseItems(args[3]);
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						setItems(items);
					}
				});
				result = "void";
			}
		} else if (method.equals("getItems")) {
			result = WidgetUtil.formatItems(getAdapter());
		} else {
			result = WidgetUtil.invokeCommon(this, args, listener);
		}
		if (result == null) result = "null";
		if (args[1] != null) {
			lastError = "Usage: ListView." + args[1];
		}
		return result;
	}

	/**
	 * position is zero-based in the current adapter, so the first row gives onclick(0). The event
	 * goes to the page given at construction.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String key = AndroidApp.objectId(getId());
		String script = key + ".onclick(" + position + ")";
		if (listener != null)
			listener.evalJs(script);
	}

}
