package cn.fensadex.browser;

import android.webkit.JavascriptInterface;

import cn.fensadex.jsbridge.AppWebView;

class JsBridge implements Runnable {
    private final AppWebView webView;
    final BrowserView view;

    public JsBridge(BrowserView view, AppWebView webview) {
        this.view = view;
        this.webView = webview;
    }

    @JavascriptInterface
    public String bridge(String url) {
        if (!url.startsWith("jself://")) {
            return "false";
        }
        String cmd = url.substring(8);
        if (cmd.equals("apploaded")) {
            if (view.listener != null) {
                // Runs onClose on the UI thread, not on the JavaScript bridge thread.
                view.activity.runOnUiThread(this);
            }
            return "void";
        }
        return ((AndroidApp) view.activity.getApplication()).
                callScript(webView, cmd);
    }

    @Override
    public void run() {
        view.listener.onClose();
    }
}
