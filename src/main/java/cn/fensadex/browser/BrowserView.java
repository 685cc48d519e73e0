/*
 * A WebView that tracks the activity it lives in, its window name, its opener and the base URL
 * used to resolve relative links. initWebView must be called before loading: it enables
 * JavaScript, storage, file access and geolocation, installs the download, page and chrome
 * clients, and exposes a JsBridge as _jself. Widget bridges are kept by id for lookup from the
 * page. Scripts and some URL loads are posted to the activity's UI thread.
 */
package cn.fensadex.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import cn.fensadex.jsbridge.AppWebView;
import cn.fensadex.jsbridge.WidgetBridge;

public class BrowserView extends WebView implements AppWebView {
	
	Activity activity = null;
	CustomViewListener listener = null;
	private String name = null;
	private String opener = null;
	String baseUrl = null;
	ImageView cover = null;
	@SuppressWarnings("rawtypes")
	Map fileFragments = null;
	/**
	 * Maps widget ids to WidgetBridge objects; adding a second object with the same id replaces
	 * the first.
	 */
	final SparseArray jsObjects = new SparseArray();
	StringCallback finishListener = null;
	
	public BrowserView(Context context) {
		super(context);
		if (context instanceof Activity)
			this.activity = (Activity) context;
	}
	
	public BrowserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof Activity)
			this.activity = (Activity) context;
	}
	
	@Override
	public WidgetBridge getJsObject(int id) {
		return (WidgetBridge) jsObjects.get(id);
	}
	
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public void initWebView() {
		if (activity instanceof CustomViewListener)
			listener = (CustomViewListener) activity;
		// fileFragments exists only below Jelly Bean, and openUrl splits file URLs only when it
		// does.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			fileFragments = new HashMap();
		
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setSaveFormData(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setUserAgentString(AndroidApp.userAgent);
		webSettings.setDefaultTextEncodingName("utf-8");
		
		// Use this to interact with HTML5 LocalStorage
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		
		webSettings.setAllowFileAccess(true);
		webSettings.setGeolocationEnabled(true);
		
		// activity is set only when the view is built with an Activity context, and initWebView
		// depends on it for directories, the UI thread and the listener.
		String cacheDir = activity.getCacheDir().getPath();
		webSettings.setAppCachePath(cacheDir);
		String dbDir = activity.getDir("database", Context.MODE_PRIVATE).getPath();
		webSettings.setGeolocationDatabasePath(dbDir);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		setDownloadListener(new BrowserDownloadListener(this));
		
		setWebViewClient(new BrowserWebViewClient(this));
		setWebChromeClient(new BrowserChromeClient(this));

		// Page scripts reach the JsBridge, which is given this view, through the name _jself.
		addJavascriptInterface(new JsBridge(this, this), "_jself");
		
		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.setVerticalScrollBarEnabled(true);
		this.setHorizontalScrollBarEnabled(true);
	}
	
	@Override
	public void addJsObject(WidgetBridge obj) {
		jsObjects.put(obj.getId(), obj);
	}
	
	@Override
	public void evalJs(String code) {
		// The code is handed to a ScriptRunner posted on the UI thread, so callers such as onCode
		// and onResult can call this from any thread.
		activity.runOnUiThread(new ScriptRunner(this, code));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void openUrl(String absoluteUrl, boolean headers) {
		String url = absoluteUrl;
		// Anything without a scheme separator is resolved against baseUrl first.
		if (url.indexOf("://") < 0)
			url = resolveUrl(url);
		
		if (fileFragments != null && url.startsWith("file://")) {
			int fragOffset = url.indexOf('?');
			if (fragOffset < 0) {
				fragOffset = url.indexOf('#');
			}
			if (fragOffset > 0 && fragOffset < url.length()) {
				String fragment = url.substring(fragOffset);
				url = url.substring(0, fragOffset);
				fileFragments.put(url, fragment);
			}
		}
		
		AndroidApp application = (AndroidApp)activity.getApplication();
		// With headers, the page loads right away on the calling thread using AndroidApp's extra
		// headers; without them, the load is handed to a UrlLoader posted on the UI thread.
		if (headers) {
			loadUrl(url, application.getExtraHeaders());
		} else {
			activity.runOnUiThread(new UrlLoader(this, url, application));
		}
	}
	
	@Override
	public String resolveUrl(String relativeUrl) {
		String url = relativeUrl;
		// An empty or null link resolves to baseUrl itself.
		if (url == null || url.length() < 1) {
			url = baseUrl;
		} else if (url.indexOf("://") <= 0) {
			int pathOffset;
			if (url.charAt(0) == '/') {
				pathOffset = baseUrl.indexOf('/', 8);
				if (pathOffset < 8)
					return baseUrl + url;
			} else {
				pathOffset = baseUrl.lastIndexOf('/') + 1;
				if (pathOffset < 8)
					return baseUrl + "/" + url;
			}
			url = baseUrl.substring(0, pathOffset) + url;
		}
		return url;
	}
	
	@Override
	public Activity getActivity() {
		return activity;
	}
	@Override
	public String getName() {
		return name;
	}
	public String getOpener() {
		return opener;
	}
	@Override
	public BrowserView getView() {
		return this;
	}
	public void setCover(ImageView coverView) {
		cover = coverView;
	}
	public void setName(String windowName) {
		name = windowName;
	}
	public void setOnFinishListener(StringCallback listener) {
		finishListener = listener;
	}
	public void setOpener(String ownerName) {
		opener = ownerName;
	}
}
