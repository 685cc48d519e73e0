package cn.fensadex.browser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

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

	@Before
	public void startApp() {
		app = (AndroidApp) RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
		idle();
		view = app.findView("main");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	protected ShadowWebView page() {
		return shadowOf(view);
	}

	/** What the page script sends: _jself.bridge("jself://" + cmd), on the bridge thread. */
	protected String call(String cmd) {
		final JsBridge bridge = (JsBridge) page().getJavascriptInterface("_jself");
		final String text = cmd;
		final AtomicReference<String> result = new AtomicReference<String>();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// the WebView's bridge thread has a looper
				Looper.prepare();
				result.set(bridge.bridge("jself://" + text));
			}
		});
		thread.start();
		while (thread.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				thread.join(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
		return result.get();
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
