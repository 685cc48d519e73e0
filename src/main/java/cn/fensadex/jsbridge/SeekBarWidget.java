/*
 * Puts a SeekBar on the page and lets page script drive it through invoke. invoke answers
 * lastError and setEvent itself, then hands every other method to WidgetUtil.invokeRange and, if
 * that returns null, to WidgetUtil.invokeCommon. The constructor reads its starting keys from the
 * info text, applies value after max, and attaches the bar to the page's view. Once the page turns
 * on change events, each drag by the user calls the page object's onchange with the new progress.
 */
package cn.fensadex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.SeekBar;

import cn.fensadex.browser.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class SeekBarWidget extends SeekBar implements SeekBar.OnSeekBarChangeListener, WidgetBridge {
	
	private AppWebView listener;
	private String lastError;
	
	public SeekBarWidget(Context context, String info, AppWebView page) {
		super(context);
		listener = page;
		setId(WidgetUtil.nextId());
		setValues(AndroidApp.parseParams(info));
		WidgetUtil.addToPage(this, page);
	}
	
	private void setValues(Map<String, String> values) {
		WidgetUtil.setRangeValues(this, values);
	}
	
	public String getMethods() {
		return "setMax getMax setValue getValue " + WidgetUtil.commonMethods();
	}
	
	public String getError() {
		return lastError;
	}

	public String invoke(int id, String[] args, AppWebView listener) {
		String method = args[2];
		String result = null;
		// lastError is answered before lastError is cleared, so the page can read the message left
		// by the previous call. An empty string means that call had no usage error.
		if (method.equals("lastError")) {
			if (lastError == null) return "";
			return lastError;
		}
		lastError = null;
		if (method.equals("setEvent")) {
			if (args[3].equals("change")) {
				final boolean listen = !AndroidApp.isFalsy(args[4]);
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						setOnSeekBarChangeListener(listen ? SeekBarWidget.this : null);
					}
				});
				result = "true";
			} else {
				result = "false";
			}
		} else {
			result = WidgetUtil.invokeRange(this, args, listener);
			if (result == null) result = WidgetUtil.invokeCommon(this, args, listener);
		}
		if (result == null) result = "null";
		// Helpers report a wrong call by writing a usage text into args[1]. For example, an
		// unknown method foo yields "Usage: SeekBar.foo not found" with the result "null".
		if (args[1] != null) {
			lastError = "Usage: SeekBar." + args[1];
		}
		return result;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set from code, such as by setValue, is not sent back to the page.
		if (!fromUser) return;
		String id = AndroidApp.objectId(getId());
		String script = id + ".onchange(" + progress + ")";
		if (listener != null)
			listener.evalJs(script);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
