/*
 * Fetches a URL through an on-disk cache and delivers the response text to a Callback. run first
 * works out the request. A JSON or key=value body becomes form fields, a body without '=' names
 * the response charset, and formData lists files to upload as multipart. The cache file is named
 * by an MD5 of the URL and body, and it is reused while younger than the TTL; otherwise the
 * response is downloaded into it. The file is then decoded and sent to the callback. On failure
 * the result is "" and host.lastError is set.
 */
package cn.fensadex.jsbridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.fensadex.browser.AndroidApp;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Iterator;

import org.json.JSONObject;

class HttpFetcher implements Runnable {
	/**
	 * run rewrites url and body in place, and reads formData, which setFormData must set first.
	 */
	public String url, body, formData;
	/**
	 * Starts as "" on each run and stays "" on failure.
	 */
	public String result;
	public final Callback callback;
	final AppBridge host;
	
	HttpFetcher(AppBridge host, String inputUrl, String inputBody, Callback callback) {
		this.host = host;
		url = inputUrl;
		body = inputBody;
		this.callback = callback;
	}

	/**
	 * Splits on '&' and URL-encodes each name and value. An item with no '=', or one starting with
	 * '=', is encoded whole as the name with an empty value, so "a b" gives "a+b=". An item that
	 * fails to encode is skipped, and its message goes to host.lastError.
	 */
	private String encodeQuery(String query, String charset) {
		StringBuilder builder = new StringBuilder(32);
		String[] items = query.split("&");
		boolean first = true;
		for (String item: items) {
			try {
				String name, value;
				int p = item.indexOf("=");
				if (p > 0) {
					name = URLEncoder.encode(item.substring(0, p), charset);
					value = URLEncoder.encode(item.substring(p + 1), charset);
				} else {
					name = URLEncoder.encode(item, charset);
					value = "";
				}
				if (first) {
					first = false;
				} else {
					builder.append('&');
				}
				builder.append(name).append('=').append(value);
			} catch (Exception e) {
				host.lastError = e.getMessage();
			}
		}
		return builder.toString();
	}

	/**
	 * Joins every JSON key and value as URL-encoded name=value pairs separated by '&'. A pair that
	 * fails is skipped, and its message goes to host.lastError.
	 */
	private String encodeForm(JSONObject json, String charset) {
		Iterator<String> keys = json.keys();
		StringBuilder form = new StringBuilder(32);
		boolean first = true;
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				String value = json.getString(key);
				String name = URLEncoder.encode(key, charset);
				value = URLEncoder.encode(value, charset);
				if (first) {
					first = false;
				} else {
					form.append('&');
				}
				form.append(name).append('=').append(value);
			} catch (Exception e) {
				host.lastError = e.getMessage();
			}
		}
		return form.toString();
	}
	
	/**
	 * Maps the extension after the last dot, ignoring case, to a MIME type. A name with no dot, or
	 * only a leading dot such as ".png", falls back to application/octet-stream.
	 */
	private String mimeType(String filename) {
		int p = filename.lastIndexOf('.');
		if (p < 1) return "application/octet-stream";
		filename = filename.substring(p + 1).toLowerCase();
		if (filename.equals("png")) return "image/png";
		if (filename.equals("gif")) return "image/gif";
		if (filename.equals("jpg") || filename.equals("jpeg")) return "image/jpeg";
		if (filename.equals("htm") || filename.equals("html")) return "text/html";
		if (filename.equals("txt") || filename.equals("log")) return "text/plain";
		else if (filename.equals("zip")) return "application/zip";
		return "application/octet-stream";
	}

	public void setFormData(String formData) {
		this.formData = formData;
	}

	/**
	 * Files are uploaded only if setFormData was called before this runs, since formData is read
	 * here.
	 */
	public void run() {
		result = "";
		try {
			// The default is one day in milliseconds (86,400,000). The stored preference, a
			// string, replaces it, and a non-numeric value throws, which ends the run with "" as
			// the result.
			long ttl = 24 * 60 * 60 * 1000; // 缓存时间
			SharedPreferences prefs = host.app.getSharedPreferences(host.app.getPackageName(), Context.MODE_PRIVATE);
			ttl = Long.parseLong(prefs.getString("js_cache_time", "" + ttl));
			
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The raw URL is hashed, before its query is re-encoded below.
			md.update(url.getBytes());
			String charset = "utf-8";
			JSONObject bodyFields = null;
			if (body != null) {
				if (body.length() < 1) {
					body = null;
				} else if (body.charAt(0) == '{') {
					bodyFields = new JSONObject(body);
					// charset and cache_time are control keys. They are removed before hashing and
					// sending, so they reach neither the server nor the cache key.
					if (bodyFields.has("charset")) {
						charset = bodyFields.getString("charset").toLowerCase();
						bodyFields.remove("charset");
					}
					if (bodyFields.has("cache_time")) {
						// cache_time is in seconds, so 60 gives 60000 ms.
						ttl = bodyFields.getInt("cache_time") * 1000;
						bodyFields.remove("cache_time");
					}
					if (bodyFields.length() > 0) {
						md.update(bodyFields.toString().getBytes());
						body = encodeForm(bodyFields, charset);
					} else {
						body = null;
					}
					// JSON body fields are kept as multipart text parts only when files are also
					// being uploaded.
					if (formData == null || formData.length() < 1) {
						bodyFields = null;
					}
				} else if (body.indexOf('=') > 0) {
					md.update(body.getBytes());
					if (formData != null && formData.length() > 0) {
						bodyFields = new JSONObject();
						for (String item : body.split("&")) {
							int p = item.indexOf('=');
							String name, value;
							if (p < 1) {
								name = item;
								value = "";
							} else {
								name = item.substring(0, p);
								value = item.substring(p + 1);
							}
							bodyFields.put(name, value);
						}
					}
					body = encodeQuery(body, "utf-8");
				} else {
					// A body without '=' is not sent; it names the charset used to decode the
					// response. "base64" returns the raw bytes Base64-encoded.
					charset = body.toLowerCase();
					body = null;
				}
			}
			JSONObject formFields = null;
			if (formData != null && formData.length() > 0) {
				// formData is either JSON or name=path pairs, and pairs with no name are skipped.
				if (formData.charAt(0) == '{') {
					formFields = new JSONObject(formData);
				} else {
					formFields = new JSONObject();
					for (String item : formData.split("&")) {
						int p = item.indexOf('=');
						if (p < 1) continue;
						formFields.put(item.substring(0, p), item.substring(p + 1));
					}
				}
			}
			int p = url.indexOf('?');
			if (p > 0) {
				// Only the query is re-encoded with the chosen charset; everything up to and
				// including '?' stays as given.
				url = url.substring(0, p + 1) + encodeQuery(url.substring(p + 1), charset);
			}
			byte[] md5sum = md.digest();
			StringBuilder cacheFileName = new StringBuilder();
			cacheFileName.append("Caches").append("/");
			for (byte val : md5sum) {
				// Each digest byte is appended as lowercase hex with no padding, so 0x0a gives "a"
				// and 0xff gives "ff".
				cacheFileName.append(Integer.toHexString(val & 0xFF));
			}
			File cacheFile = new File(AndroidApp.rootDir, cacheFileName.toString());
			// A ttl below 1 always refetches. Otherwise a file modified within ttl milliseconds is
			// reused; with ttl 60000, a file written 30 seconds ago is reused.
			if (ttl >= 1 && cacheFile.isFile() &&
					ttl >= System.currentTimeMillis() - cacheFile.lastModified()) {
				// 使用缓存
			} else {
				URL urlObj = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
				connection.setReadTimeout(1000 * 120);
				connection.setConnectTimeout(1000 * 120);
				connection.setUseCaches(false);
				connection.setInstanceFollowRedirects(true);
				connection.setRequestProperty("Connection", "keep-alive");
				connection.setRequestProperty("User-Agent", AndroidApp.userAgent);
				connection.setDoInput(true);
				// When files are present, the request is a multipart POST whose boundary joins a
				// field map's hash code with the current time.
				if (formFields != null && formFields.length() > 0) {
					// 上传文件
					String delimiter = "--" + (bodyFields != null ? bodyFields : formFields).hashCode() + System.currentTimeMillis();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + delimiter);
					DataOutputStream out = new DataOutputStream(connection.getOutputStream());
					if (bodyFields != null && bodyFields.length() > 0) {
						Iterator<String> keys = bodyFields.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							String field = new StringBuilder()
								.append("\r\n--").append(delimiter)
								.append("\r\nContent-Disposition: form-data; name=\"")
								.append(key).append("\"\r\n\r\n")
								.append(bodyFields.getString(key))
								.toString();
							out.write(field.getBytes("utf-8"));
						}
					}
					Iterator<String> keys = formFields.keys();
					while (keys.hasNext()) {
						String field_name = keys.next();
						String fileInfo = formFields.getString(field_name);
						// Each value is tried as a file path first and then as an asset, and
						// entries found as neither are skipped.
						File file = AndroidApp.resolveFile(fileInfo);
						InputStream fileInput = null;
						if (file.isFile()) {
							fileInput = new FileInputStream(file);
						} else {
							try {
								fileInput = host.app.getAssets().open(fileInfo);
							} catch (Exception e) {
								continue;
							}
						}
						String field = new StringBuilder()
							.append("\r\n--").append(delimiter)
							.append("\r\nContent-Disposition: form-data; name=\"").append(field_name)
							.append("\"; filename=\"").append(file.getName()).append("\"\r\n")
							.append("Content-Type: ").append(mimeType(file.getName())).append("\r\n\r\n")
							.toString();
						out.write(field.getBytes("utf-8"));
						byte buff[] = new byte[8192];
						int c;
						while ((c = fileInput.read(buff)) != -1) {
							out.write(buff, 0, c);
						}
						fileInput.close();
					}
					// The closing boundary ends in "--", which marks the last part.
					String endCode = "\r\n--" + delimiter + "--\r\n";
					out.write(endCode.getBytes("utf-8"));
				} else if (body != null && body.length() > 0) {
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					DataOutputStream out = new DataOutputStream(connection.getOutputStream());
					out.writeBytes(body);
					out.flush();
					out.close();
				} else {
					connection.setRequestMethod("GET");
				}
				int status = connection.getResponseCode();
				// Any status other than 200 throws, so the catch at the end sets lastError to
				// "Status code: " plus the number.
				if (status != HttpURLConnection.HTTP_OK) {
					throw new Exception("Status code: " + status);
				}
				InputStream remoteStream = connection.getInputStream();
				FileOutputStream cacheOutput = new FileOutputStream(cacheFile);
				int len = 0;
				byte buffer[] = new byte[8192];
				try {
					// The response overwrites the cache file, which then serves as the source of
					// the result below.
					while ((len = remoteStream.read(buffer)) > 0) {
						cacheOutput.write(buffer, 0, len);
					}
				} catch (Exception e) {
					// a broken download is no cached answer
					cacheFile.delete();
					throw e;
				} finally {
					cacheOutput.close();
					remoteStream.close();
				}
			}
			InputStream cacheInput = new FileInputStream(cacheFile);
			byte[] rawData = new byte[cacheInput.available()];
			cacheInput.read(rawData);
			cacheInput.close();
			if (charset.equals("base64")) {
				result = Base64.encodeToString(rawData, Base64.DEFAULT);
			} else {
				result = new String(rawData, charset);
			}
		} catch (Exception e) {
			e.printStackTrace();
			host.lastError = e.getMessage();
		}
		// The callback is called on success and failure alike, and receives "" after a failure.
		if (callback != null) callback.sendValue(result);
	}

}
