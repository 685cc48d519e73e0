/*
 * Runnable that loads its URL into the browser view with the app's extra headers. The headers are
 * fetched when it runs, not when it is built.
 */
package cn.fensadex.browser;

class UrlLoader implements Runnable {
    private final BrowserView view;
    final String url;
    private final AndroidApp app;

    UrlLoader(BrowserView view, String url, AndroidApp app) {
        this.view = view;
        this.url = url;
        this.app = app;
    }

    @Override
    public void run() {
        view.loadUrl(url, app.getExtraHeaders());
    }
}
