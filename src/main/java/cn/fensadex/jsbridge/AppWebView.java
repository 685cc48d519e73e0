/*
 * Widgets register themselves with addJsObject and are found again by numeric id through
 * getJsObject. They push events back into the page through evalJs.
 */
package cn.fensadex.jsbridge;

import android.app.Activity;

import cn.fensadex.browser.BrowserView;

/**
 * 页面窗口: 控件和桥接对象通过它访问所在页面
 */
public interface AppWebView {

	WidgetBridge getJsObject(int id);

	void addJsObject(WidgetBridge obj);

	void evalJs(String code);

	void openUrl(String url, boolean headers);

	String resolveUrl(String relativeUrl);

	Activity getActivity();

	String getName();

	BrowserView getView();

	void goBack();

	void goForward();
}
