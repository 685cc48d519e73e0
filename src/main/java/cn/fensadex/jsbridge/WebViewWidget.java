/*
 * Embeds a second WebView in the page, which script loads through load and reads through getUrl.
 * Every address is first resolved against the page with resolveUrl. All other calls go to
 * WidgetUtil.invokeCommon, and the widget has no events.
 */
package cn.fensadex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import cn.fensadex.browser.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class WebViewWidget extends WebView implements WidgetBridge {
	
	private AppWebView listener;
	private String lastError;
	
	public WebViewWidget(Context context, String info, AppWebView page) {
		super(context);
		// Must be set before setValues runs, because the url key resolves its address through
		// listener.
		listener = page;
		setId(WidgetUtil.nextId());
		setValues(AndroidApp.parseParams(info));
		WidgetUtil.addToPage(this, page);
	}
	
	private void setValues(Map<String, String> values) {
		if (values == null || values.size() < 1) return;
		for (String key : values.keySet()) {
			String value = values.get(key);
			if (key.equals("url")) {
				loadUrl(listener.resolveUrl(value));
			} else {
				WidgetUtil.setProperty(this, key, value);
			}
		}
	}
	
	public String getMethods() {
		return "load getUrl " + WidgetUtil.commonMethods();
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
		} else if (method.equals("load")) {
			if (argc != 1) {
				args[1] = "load(url)";
				result = "void";
			} else {
				// The address is resolved on the calling thread; only loadUrl itself runs on the
				// UI thread.
				final String url = listener.resolveUrl(args[3]);
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						loadUrl(url);
					}
				});
				result = "void";
			}
		} else if (method.equals("getUrl")) {
			// getUrl is null before any page loads, and the end of invoke returns that as "null".
			result = getUrl();
		} else {
			result = WidgetUtil.invokeCommon(this, args, listener);
		}
		if (result == null) result = "null";
		if (args[1] != null) {
			lastError = "Usage: WebView." + args[1];
		}
		return result;
	}

}
