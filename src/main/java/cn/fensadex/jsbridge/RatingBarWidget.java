/*
 * Star rating widget configured from a parameter string and driven by invoke calls for the star
 * count and the rating value. Setters run on the UI thread, while getters read the view directly.
 * When change events are on, edits by the user run the element's onchange(rating) in the page.
 */
package cn.fensadex.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.RatingBar;

import cn.fensadex.browser.AndroidApp;

import java.util.Map;

@SuppressLint("ViewConstructor")
public class RatingBarWidget extends RatingBar implements RatingBar.OnRatingBarChangeListener, WidgetBridge {
	
	private AppWebView listener;
	private String lastError;
	
	public RatingBarWidget(Context context, String info, AppWebView page) {
		super(context);
		listener = page;
		setId(WidgetUtil.nextId());
		setValues(AndroidApp.parseParams(info));
		WidgetUtil.addToPage(this, page);
	}
	
	private void setValues(Map<String, String> values) {
		if (values == null || values.size() < 1) return;
		for (String key : values.keySet()) {
			String value = values.get(key);
			if (key.equals("stars")) {
				// stars must parse as an integer; otherwise NumberFormatException leaves the
				// constructor.
				setStars(Integer.parseInt(value));
			} else if (!key.equals("value")) {
				WidgetUtil.setProperty(this, key, value);
			}
		}
		// value after stars
		if (values.containsKey("value")) {
			setRating(Float.parseFloat(values.get("value")));
		}
	}
	
	// setNumStars 不改 max, 步长会变; 保持原步长(半星)
	private void setStars(int stars) {
		float step = getStepSize();
		setNumStars(stars);
		setStepSize(step);
	}
	
	public String getMethods() {
		return "setStars getStars setValue getValue " + WidgetUtil.commonMethods();
	}
	
	public String getError() {
		return lastError;
	}

	/**
	 * Dispatch matches the other widgets: arguments start at args[3], and usage text in args[1]
	 * becomes lastError "Usage: RatingBar.…". Unknown methods fall through to invokeCommon.
	 */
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
			if (args[3].equals("change")) {
				final boolean listen = !AndroidApp.isFalsy(args[4]);
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						setOnRatingBarChangeListener(listen ? RatingBarWidget.this : null);
					}
				});
				result = "true";
			} else {
				result = "false";
			}
		} else if (method.equals("setStars")) {
			if (argc != 1) {
				args[1] = "setStars(int)";
				result = "void";
			} else {
				final int stars = Integer.parseInt(args[3]);
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						setStars(stars);
					}
				});
				result = "void";
			}
		} else if (method.equals("getStars")) {
			result = getNumStars() + "";
		} else if (method.equals("setValue")) {
			if (argc != 1) {
				args[1] = "setValue(number)";
				result = "void";
			} else {
				// The value is parsed as a float, so fractional ratings such as "3.5" are
				// accepted.
				final float value = Float.parseFloat(args[3]);
				WidgetUtil.runOnUi(listener, new Runnable() {
					public void run() {
						setRating(value);
					}
				});
				result = "void";
			}
		} else if (method.equals("getValue")) {
			// The rating is returned as float text, e.g. "3.5" or "4.0".
			result = getRating() + "";
		} else {
			result = WidgetUtil.invokeCommon(this, args, listener);
		}
		if (result == null) result = "null";
		if (args[1] != null) {
			lastError = "Usage: RatingBar." + args[1];
		}
		return result;
	}

	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Changes made by setValue or by the initial parameters are not from the user, so only
		// taps and drags reach the page. This keeps script calls from echoing back as events.
		if (!fromUser) return;
		String id = AndroidApp.objectId(getId());
		String script = id + ".onchange(" + rating + ")";
		if (listener != null)
			listener.evalJs(script);
	}

}
