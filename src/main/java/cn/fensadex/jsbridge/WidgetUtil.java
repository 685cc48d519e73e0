/*
 * Shared plumbing for the page widgets. Each widget's invoke passes its raw args array here. The
 * helpers read the method name from args[2] and the arguments from args[3] onward. A helper
 * returns null for a method that is not its own, so the widget can try the next helper, and
 * reports a bad call by writing a usage text into args[1]. Writes to views go through runOnUi,
 * which blocks the caller until the UI thread has run them, while reads happen on the calling
 * thread. Widgets sit on the page at absolute positions.
 */
package cn.fensadex.jsbridge;

import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Adapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.fensadex.browser.AndroidApp;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 控件共用的方法
 */
@SuppressWarnings("deprecation")
final class WidgetUtil {

	/**
	 * Shared by every kind of widget and guarded by the synchronized nextId, so the first widget
	 * gets id 1.
	 */
	private static int lastId = 0;

	private WidgetUtil() {
	}

	/**
	 * 新控件的ID, 即页面中的 _objN
	 */
	static synchronized int nextId() {
		return ++lastId;
	}

	/**
	 * 把控件放到页面上(页面的WebView是AbsoluteLayout)
	 */
	static void addToPage(View view, AppWebView page) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) params = defaultParams();
		// A view with no layout params of its own is placed by the defaults: it wraps its content
		// at position 0,0.
		page.getView().addView(view, params);
	}

	private static ViewGroup.LayoutParams defaultParams() {
		return new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
	}

	/**
	 * 在UI线程执行并等待结束; 已在UI线程时直接执行
	 */
	static void runOnUi(AppWebView page, Runnable task) {
		// On the UI thread the task runs at once. Posting it and waiting here would block that
		// thread on itself forever.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
			return;
		}
		UiTask uiTask = new UiTask(task);
		// The lock is taken before posting, so UiTask.run cannot set done and notify until this
		// thread is waiting. The loop on done also covers spurious wake-ups.
		synchronized (uiTask) {
			page.getActivity().runOnUiThread(uiTask);
			while (!uiTask.done) {
				try {
					uiTask.wait();
				} catch (InterruptedException ex) {
					// An interrupt makes the caller stop waiting and return, while the task may
					// still run later on the UI thread.
					return;
				}
			}
		}
	}

	private static final class UiTask implements Runnable {
		final Runnable task;
		boolean done = false;

		UiTask(Runnable task) {
			this.task = task;
		}

		public void run() {
			// done is set in finally, so a task that throws still wakes the caller. The exception
			// itself stays on the UI thread.
			try {
				task.run();
			} finally {
				synchronized (this) {
					done = true;
					this.notify();
				}
			}
		}
	}

	static void setProperty(View view, String key, String value) {
		// Position and size keys take integers, and Integer.parseInt throws NumberFormatException
		// for any other text. Keys other than these, visible and background are ignored.
		if (key.equals("left") || key.equals("top") || key.equals("width") || key.equals("height")) {
			setLayout(view, key, Integer.parseInt(value));
		} else if (key.equals("visible")) {
			// A falsy value gives GONE, so a hidden view takes no room in the layout.
			view.setVisibility(AndroidApp.isFalsy(value) ? View.GONE : View.VISIBLE);
		} else if (key.equals("background")) {
			view.setBackgroundColor(Color.parseColor(value));
		}
	}

	private static void setLayout(View view, String key, int n) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// A view without params gets the defaults, and setLayoutParams at the end stores them and
		// requests a new layout. For example, left 10 on such a view gives x 10, y 0 and both
		// sizes WRAP_CONTENT.
		if (params == null) params = defaultParams();
		if (key.equals("width")) {
			params.width = n;
		} else if (key.equals("height")) {
			params.height = n;
		} else if (params instanceof AbsoluteLayout.LayoutParams) {
			if (key.equals("left")) ((AbsoluteLayout.LayoutParams) params).x = n;
			else ((AbsoluteLayout.LayoutParams) params).y = n;
		}
		view.setLayoutParams(params);
	}

	static String commonMethods() {
		return "setPosition getPosition setVisible isVisible setBackground setEvent lastError";
	}

	static String invokeCommon(final View view, String[] args, AppWebView page) {
		String method = args[2];
		int argc = args.length - 3;
		String result = null;
		if (method.equals("setPosition")) {
			// Two arguments move the view and four also resize it. For example, setPosition with
			// 10, 20 gives argc 2 and keeps the size, while 10, 20, 100, 40 also sets width 100
			// and height 40.
			if (argc != 2 && argc != 4) {
				args[1] = "setPosition(left, top, width=, height=)";
				result = "void";
			} else {
				// The numbers are parsed on the calling thread, so a bad one throws out of invoke
				// before anything on screen changes.
				final int left = Integer.parseInt(args[3]);
				final int top = Integer.parseInt(args[4]);
				final int width = argc > 2 ? Integer.parseInt(args[5]) : 0;
				final int height = argc > 2 ? Integer.parseInt(args[6]) : 0;
				final boolean resize = argc > 2;
				runOnUi(page, new Runnable() {
					public void run() {
						setLayout(view, "left", left);
						setLayout(view, "top", top);
						if (resize) {
							setLayout(view, "width", width);
							setLayout(view, "height", height);
						}
					}
				});
				result = "void";
			}
		} else if (method.equals("getPosition")) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			int x = 0, y = 0;
			if (params instanceof AbsoluteLayout.LayoutParams) {
				x = ((AbsoluteLayout.LayoutParams) params).x;
				y = ((AbsoluteLayout.LayoutParams) params).y;
			}
			// Sizes can be layout constants, so a wrap-content view at the origin reports
			// [0,0,-2,-2].
			result = "[" + x + "," + y + "," + params.width + "," + params.height + "]";
		} else if (method.equals("setVisible")) {
			if (argc != 1) {
				args[1] = "setVisible(boolean)";
				result = "void";
			} else {
				final String visible = args[3];
				runOnUi(page, new Runnable() {
					public void run() {
						setProperty(view, "visible", visible);
					}
				});
				result = "void";
			}
		} else if (method.equals("isVisible")) {
			result = (view.getVisibility() == View.VISIBLE) + "";
		} else if (method.equals("setBackground")) {
			if (argc != 1) {
				args[1] = "setBackground(color)";
				result = "void";
			} else {
				final int color = Color.parseColor(args[3]);
				runOnUi(page, new Runnable() {
					public void run() {
						view.setBackgroundColor(color);
					}
				});
				result = "void";
			}
		} else {
			// This is the only helper that claims every method. An unknown method gets a "not
			// found" usage text and a null result.
			args[1] = method + " not found";
		}
		return result;
	}

	/**
	 * Button, TextView 和 TextField 共用的 setText getText setAlign getAlign; 其他方法返回null
	 */
	static String invokeText(final TextView view, String[] args, AppWebView page) {
		String method = args[2];
		int argc = args.length - 3;
		String result = null;
		if (method.equals("setText")) {
			if (argc != 1) {
				args[1] = "setText(string)";
				result = "void";
			} else {
				final String text = args[3];
				runOnUi(page, new Runnable() {
					public void run() {
						view.setText(text);
					}
				});
				result = "void";
			}
		} else if (method.equals("getText")) {
			// Appending "" turns the CharSequence into a String.
			result = view.getText() + "";
		} else if (method.equals("setAlign")) {
			if (argc != 1) {
				args[1] = "setAlign(string)";
				result = "void";
			} else {
				final int gravity = parseAlign(args[3]);
				runOnUi(page, new Runnable() {
					public void run() {
						view.setGravity(gravity);
					}
				});
				result = "void";
			}
		} else if (method.equals("getAlign")) {
			result = formatAlign(view.getGravity());
		}
		return result;
	}

	/**
	 * Button 和 TextView 共用的 setColor getColor; 其他方法返回null
	 */
	static String invokeColor(final TextView view, String[] args, AppWebView page) {
		String method = args[2];
		int argc = args.length - 3;
		String result = null;
		if (method.equals("setColor")) {
			if (argc != 1) {
				args[1] = "setColor(string)";
				result = "void";
			} else {
				final int color = Color.parseColor(args[3]);
				runOnUi(page, new Runnable() {
					public void run() {
						view.setTextColor(color);
					}
				});
				result = "void";
			}
		} else if (method.equals("getColor")) {
			// The colour comes back as a signed ARGB int, so opaque black reads "-16777216".
			result = view.getCurrentTextColor() + "";
		}
		return result;
	}

	/**
	 * ProgressBar 和 SeekBar 的 max/value 键, value 在 max 之后
	 */
	static void setRangeValues(ProgressBar bar, Map<String, String> values) {
		if (values == null || values.size() < 1) return;
		for (String key : values.keySet()) {
			String value = values.get(key);
			if (key.equals("max")) {
				bar.setMax(Integer.parseInt(value));
			} else if (!key.equals("value")) {
				setProperty(bar, key, value);
			}
		}
		// value is applied after the loop so that max is already in place whatever the map order.
		// ProgressBar clamps progress to its max, so {value=150, max=200} applied value first,
		// against the default max of 100, would leave 100.
		if (values.containsKey("value")) {
			bar.setProgress(Integer.parseInt(values.get("value")));
		}
	}

	/**
	 * ProgressBar 和 SeekBar 共用的 setMax getMax setValue getValue; 其他方法返回null
	 */
	static String invokeRange(final ProgressBar bar, String[] args, AppWebView page) {
		String method = args[2];
		int argc = args.length - 3;
		String result = null;
		if (method.equals("setMax") || method.equals("setValue")) {
			final boolean max = method.equals("setMax");
			if (argc != 1) {
				// A wrong argument count still returns "void" below, with the usage text in
				// args[1].
				args[1] = method + "(int)";
			} else {
				final int value = Integer.parseInt(args[3]);
				runOnUi(page, new Runnable() {
					public void run() {
						if (max) bar.setMax(value);
						else bar.setProgress(value);
					}
				});
			}
			result = "void";
		} else if (method.equals("getMax")) {
			result = bar.getMax() + "";
		} else if (method.equals("getValue")) {
			result = bar.getProgress() + "";
		}
		return result;
	}

	/**
	 * left/center/right 和 top/middle/bottom, 可用空格组合
	 */
	static int parseAlign(String align) {
		int gravity = 0;
		// Words are split on spaces, commas or bars, and case is ignored. Unknown words add
		// nothing, so "Center, Middle" gives CENTER_HORIZONTAL | CENTER_VERTICAL and an empty text
		// gives 0.
		for (String word : align.toLowerCase().split("[\\s,|]+")) {
			if (word.equals("left")) gravity |= Gravity.LEFT;
			else if (word.equals("center")) gravity |= Gravity.CENTER_HORIZONTAL;
			else if (word.equals("right")) gravity |= Gravity.RIGHT;
			else if (word.equals("top")) gravity |= Gravity.TOP;
			else if (word.equals("middle")) gravity |= Gravity.CENTER_VERTICAL;
			else if (word.equals("bottom")) gravity |= Gravity.BOTTOM;
		}
		return gravity;
	}

	static String formatAlign(int gravity) {
		String h = "";
		// The horizontal and vertical bits are read separately. A part that matches none of its
		// three names stays empty, and two non-empty parts are joined by a space, as in "right
		// bottom".
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
		case Gravity.LEFT: h = "left"; break;
		case Gravity.CENTER_HORIZONTAL: h = "center"; break;
		case Gravity.RIGHT: h = "right"; break;
		}
		String v = "";
		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
		case Gravity.TOP: v = "top"; break;
		case Gravity.CENTER_VERTICAL: v = "middle"; break;
		case Gravity.BOTTOM: v = "bottom"; break;
		}
		if (h.length() > 0 && v.length() > 0) return h + " " + v;
		return h + v;
	}

	/**
	 * items: JSON数组文本
	 */
	static List<String> parseItems(String items) {
		List<String> list = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(items);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (JSONException ex) {
			// Bad JSON surfaces as an IllegalArgumentException carrying the parser's message.
			throw new IllegalArgumentException(ex.getMessage());
		}
		return list;
	}

	static String formatItems(Adapter adapter) {
		JSONArray array = new JSONArray();
		// A null adapter gives "[]".
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				array.put(adapter.getItem(i).toString());
			}
		}
		return array.toString();
	}

}
