/*
 * Each WebView download starts a new thread that runs DownloadTask with only the URL; user agent,
 * disposition, MIME type and length are dropped.
 */
package cn.fensadex.browser;

import android.webkit.DownloadListener;

class BrowserDownloadListener implements DownloadListener {
	final BrowserView view;

	BrowserDownloadListener(BrowserView view) {
		this.view = view;
	}

	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		new Thread(new DownloadTask(view, url, null)).start();
	}
}
