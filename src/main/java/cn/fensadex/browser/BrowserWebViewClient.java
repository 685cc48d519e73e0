package cn.fensadex.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

import cn.fensadex.jsbridge.AppWebView;

class BrowserWebViewClient extends WebViewClient {
	BrowserWebViewClient(BrowserView view) {
		super();
		this.view = view;
	}

	final BrowserView view;

	/**
	 * Splits a string such as subject=Hi&body=See%20you into pairs and URL-decodes each side as
	 * UTF-8; pairs without '=' or that fail to decode are skipped, and names other than subject
	 * and body are ignored.
	 */
	private void fillMailIntent(Intent intent, String fs, boolean isMms) {
		String[] nvs = fs.split("&");
		for (String nv : nvs) {
			String[] nameValue = nv.split("=");
			if (nameValue.length < 2)
				continue;
			try {
				nameValue[0] = URLDecoder.decode(nameValue[0], "utf-8");
				nameValue[1] = URLDecoder.decode(nameValue[1], "utf-8");
			} catch (Exception e) {
				continue;
			}
			if (nameValue[0].equals("subject"))
				intent.putExtra(Intent.EXTRA_SUBJECT, nameValue[1]);
			else if (nameValue[0].equals("body")) {
				// For SMS the body goes into "sms_body". Otherwise it becomes plain-text extra.
				// No type is set: setType would clear the smsto:/mailto: address.
				if (isMms) {
					intent.putExtra("sms_body", nameValue[1]);
				} else {
					intent.putExtra(Intent.EXTRA_TEXT, nameValue[1]);
				}
			}
		}
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);
		view.baseUrl = url;
		String ls = null;
		String lf = null;
		boolean useFile = view.fileFragments != null
				&& url.startsWith("file://");
		if (useFile) {
			// Reads back the suffix stored by shouldOverrideUrlLoading: ?x=1#top splits into ls
			// ?x=1 and lf #top, a bare #top gives only lf, and with no '#' the whole suffix stays
			// in ls.
			ls = (String) view.fileFragments.get(url);
			if(ls!=null && ls.length()>0) {
				int hashIndex = ls.indexOf('#');
				if (hashIndex > 0) {
					lf = ls.substring(hashIndex);
					ls = ls.substring(0, hashIndex);
				} else if(hashIndex==0){
					lf = ls;
					ls = null;
				}else{
					lf = null;
				}
			}else{
				lf=null;
				ls=null;
			}
		}
		((AndroidApp) view.activity.getApplication()).injectBridge(webView, ls,
				lf);
		// The listener fires for the first page that finishes and is then cleared, so it runs
		// once.
		if (view.finishListener != null) {
			view.finishListener.onResult(url);
			view.finishListener = null;
		}
		if (view.listener != null)
			view.listener.beforeTopFront(webView);
	}

	@Override
	public void onPageStarted(WebView webView, String url, Bitmap favicon) {
		super.onPageStarted(webView, url, favicon);
		// Objects registered for the previous page are dropped as each new load starts.
		view.jsObjects.clear();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// The parameter hides the field, hence this.view; only AppWebView instances are reported
		// to the app.
		if (view instanceof AppWebView) {
			((AndroidApp) this.view.activity.getApplication()).onLoadError(
					(AppWebView) view, failingUrl);
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Every SSL error cancels the load, so no page with a certificate error is shown.
		handler.cancel();
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intent intent = null;
		if (url.startsWith("wtai://wp/mc;") || url.startsWith("tel:")) {
			String utel = "tel:";
			if (!url.startsWith(utel))
				utel += url.substring(13);
			else
				utel = url;
			Uri uri = Uri.parse(utel);
			intent = new Intent(Intent.ACTION_DIAL, uri);
		} else if (url.startsWith("sms:") || url.startsWith("smsto:")
				|| url.startsWith("mailto:")) {
			url = url.replace("//", "");
			if (url.startsWith("sms:"))
				url = "smsto:" + url.substring(4);
			int ui = url.indexOf('?');
			if (ui > 0) {
				String parms = url.substring(ui + 1);
				url = url.substring(0, ui);
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				fillMailIntent(intent, parms, url.charAt(0) == 's');
			} else {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			}
		} else if (url.endsWith(".mp3")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setDataAndType(Uri.parse(url), "audio/*");
		} else if (url.endsWith(".mp4") || url.endsWith(".m4v")
				|| url.endsWith(".mp3") || url.endsWith(".3gp")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setDataAndType(Uri.parse(url), "video/*");
		} else {
			if (this.view.fileFragments != null
					&& url.startsWith("file://")) {
				int si = url.indexOf('?');
				if (si < 0)
					si = url.indexOf('#');
				if (si > 0 && si < url.length()) {
					String f = url.substring(si);
					url = url.substring(0, si);
					this.view.fileFragments.put(url, f);
				} else {
					this.view.fileFragments.put(url, "");
				}
			}
			view.loadUrl(url, ((AndroidApp) this.view.activity
					.getApplication()).getExtraHeaders());
			return true;
		}
		// If no app takes the intent, returning false lets the WebView load the URL itself.
		if (intent != null) {
			try {
				this.view.activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
}
