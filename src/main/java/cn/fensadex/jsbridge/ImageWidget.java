/*
 * Image view placed on the page, loaded from the src parameter at construction and replaceable
 * later through setSrc. invoke handles setEvent('click'), setSrc and getSrc, and passes everything
 * else to WidgetUtil.invokeCommon. When enabled, clicks run the element's onclick() in the page. A
 * src that fails to load during construction makes the constructor throw IOException.
 */
package cn.fensadex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cn.fensadex.browser.AndroidApp;

import java.io.IOException;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class ImageWidget extends ImageView implements View.OnClickListener, WidgetBridge {
	
	private AppWebView listener;
	private String lastError;
	private String src;
	
	public ImageWidget(Context context, String info, AppWebView page) throws IOException {
		super(context);
		listener = page;
		setId(WidgetUtil.nextId());
		setValues(AndroidApp.parseParams(info));
		WidgetUtil.addToPage(this, page);
	}
	
	private void setValues(Map<String, String> values) throws IOException {
		if (values == null || values.size() < 1) return;
		for (String key : values.keySet()) {
			String value = values.get(key);
			if (key.equals("src")) {
				setImageBitmap(AndroidApp.loadBitmap(value, getContext()));
				src = value;
			} else {
				WidgetUtil.setProperty(this, key, value);
			}
		}
	}
	
	public String getMethods() {
		return "setSrc getSrc " + WidgetUtil.commonMethods();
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
			if (args[3].equals("click")) {
				final boolean listen = !AndroidApp.isFalsy(args[4]);
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						setOnClickListener(listen ? ImageWidget.this : null);
					}
				});
				result = "true";
			} else {
				result = "false";
			}
		} else if (method.equals("setSrc")) {
			if (argc != 1) {
				args[1] = "setSrc(url)";
				result = "void";
			} else {
				// The bitmap is loaded on the calling thread, and only the setImageBitmap call
				// goes to the UI thread.
				try {
					final Bitmap bitmap = AndroidApp.loadBitmap(args[3], getContext());
					WidgetUtil.runOnUi(listener, new Runnable() {
						public void run() {
							setImageBitmap(bitmap);
						}
					});
					// src changes only when loading succeeded. On IOException the old image and
					// src stay, the message is kept for lastError, and the result is still "void".
					src = args[3];
				} catch (IOException ex) {
					lastError = ex.getMessage();
				}
				result = "void";
			}
		} else if (method.equals("getSrc")) {
			// This is null before any src is set, and the tail turns it into the string "null".
			result = src;
		} else {
			result = WidgetUtil.invokeCommon(this, args, listener);
		}
		if (result == null) result = "null";
		if (args[1] != null) {
			lastError = "Usage: Image." + args[1];
		}
		return result;
	}

	public void onClick(View v) {
		String id = AndroidApp.objectId(getId());
		String script = id + ".onclick()";
		if (listener != null)
			listener.evalJs(script);
	}

}
