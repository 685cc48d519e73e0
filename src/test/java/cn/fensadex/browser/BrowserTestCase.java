/*
 * Base for tests that start the app's main activity under Robolectric and talk to its bridge the
 * way page script does. call runs the bridge on a separate looper thread while pumping the main
 * looper, so bridge code that waits for the UI thread can finish. finishLoad plays the WebView's
 * page-finished callback. lastScript reads the last URL loaded into the page, where scripts arrive
 * as javascript: URLs.
 */
package cn.fensadex.browser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does and plays the page side of the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTestCase {
	protected AndroidApp app;
	protected BrowserActivity activity;
	protected BrowserView view;
	/** The WebView's bridge thread: its looper keeps running, as on a device. */
	protected HandlerThread bridgeThread;

	@Before
	public void startApp() {
		app = (AndroidApp) RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
		idle();
		view = app.findView("main");
	}

	@Before
	public void startBridge() {
		bridgeThread = new HandlerThread("JavaBridge");
		bridgeThread.start();
	}

	@After
	public void stopBridge() {
		bridgeThread.quit();
	}

	protected static void idle() {
		// Runs the main looper's tasks that fall due within the next 500 ms of its clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	protected ShadowWebView page() {
		return shadowOf(view);
	}

	/** What the page script sends: _jself.bridge("jself://" + cmd), on the bridge thread. */
	protected String call(final String cmd) {
		final JsBridge bridge = (JsBridge) page().getJavascriptInterface("_jself");
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			public String call() {
				return bridge.bridge("jself://" + cmd);
			}
		});
		// The bridge runs off the main thread, as JavaScript interface calls do on a device.
		new Handler(bridgeThread.getLooper()).post(task);
		try {
			// The main looper must be pumped while waiting. Otherwise a bridge call blocked on the
			// UI thread, as in WidgetUtil.runOnUi, would never return.
			while (!task.isDone()) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
			idle();
			return task.get();
		} catch (Exception e) {
			// Failures inside the bridge arrive as ExecutionException and are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/** The WebView engine's part: the page at url has finished loading. */
	protected void finishLoad(String url) {
		page().getWebViewClient().onPageFinished(view, url);
		idle();
	}

	protected String lastScript() {
		return page().getLastLoadedUrl();
	}
}
