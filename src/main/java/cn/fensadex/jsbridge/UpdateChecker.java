/*
 * Checks a remote version file and raises a notification when its version differs. The URL is the
 * app_url string resource plus "version/android.json". On HTTP 200 the body is parsed as JSON, and
 * its download path and description feed host.showNotification. Every exception is swallowed, so a
 * failed check ends silently.
 */
package cn.fensadex.jsbridge;

import android.content.Context;
import android.content.SharedPreferences;

import cn.fensadex.browser.AndroidApp;
import cn.fensadex.browser.R;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

class UpdateChecker implements Runnable {
	final AppBridge host;
	
	UpdateChecker(AppBridge host) {
		this.host = host;
	}

	public void run() {
		try {
			String baseUrl = host.getString(R.string.app_url);
			// A slash is added when the base URL lacks a trailing one, so the path joins
			// correctly.
			if (!baseUrl.endsWith("/")) baseUrl += '/';
			String url = baseUrl + "version/android.json";
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(url));
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == HttpStatus.SC_OK) { // 200
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				String remoteJson = AndroidApp.readStream(instream, "utf-8");
				instream.close();
				if (remoteJson == null || remoteJson.length() < 1) return;
				SharedPreferences prefs = host.app.getSharedPreferences(host.app.getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// The check time is stored in seconds under "checkVer" before the JSON is parsed.
				// It is therefore recorded even when parsing fails or no update exists.
				int now = (int) (System.currentTimeMillis() / 1000);
				editor.putInt("checkVer", now);
				editor.commit();
				JSONObject remoteObj = new JSONObject(remoteJson);
				// 获得远程应用版本
				String remoteVer = remoteObj.getString("version");
				String clientVer = "{ver: 1.0, build: 350}";
				// This is plain string equality, so any difference, not only a newer version,
				// leads to the notification.
				if (remoteVer.equals(clientVer)) return;
				String remotePath = remoteObj.getString("download");
				// 新版更新说明
				String title = host.getString(R.string.app_name);
				String message = title;
				try {
					String extra = remoteObj.getString("description");
					// An empty or missing description falls back to the app name.
					if (extra.length() < 1) extra = title;
					message = extra;
				} catch (Exception ex) {}
				host.showNotification(title, message, remotePath);
			}
		} catch (Exception e) {}
	}

}
