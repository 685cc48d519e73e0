package cn.fensadex.browser;

import static org.junit.Assert.assertEquals;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/** Runs res/raw/jself.js, as the app fills it in, with _jself bound to the app's JsBridge. */
public class ScriptTest extends BrowserTestCase {

	/** The WebView's view of the registered _jself object (JsBridge itself is package-private). */
	public static class PageBridge {
		private final JsBridge bridge;

		PageBridge(JsBridge bridge) {
			this.bridge = bridge;
		}

		public String bridge(String command) {
			return bridge.bridge(command);
		}
	}

	private Object run(Context js, ScriptableObject scope, String code) {
		return Context.jsToJava(js.evaluateString(scope, code, "page", 1, null), Object.class);
	}

	@Test
	public void pageCallsComeBackAsValues() {
		Context js = Context.enter();
		try {
			ScriptableObject scope = js.initStandardObjects();
			ScriptableObject.putProperty(scope, "_jself", Context.javaToJS(new PageBridge((JsBridge) page().getJavascriptInterface("_jself")), scope));
			run(js, scope, "var window = this;");
			run(js, scope, app.jsBridgeScript.substring("javascript:".length()));

			assertEquals("900150983cd24fb0d6963f7d28e17f72", run(js, scope, "app.md5('abc')"));
			assertEquals(Boolean.TRUE, run(js, scope, "app.setValue('size', 12)"));
			assertEquals(12.0, ((Number) run(js, scope, "app.getValue('size')")).doubleValue(), 0);
			assertEquals(Boolean.FALSE, run(js, scope, "app.md5()"));
			assertEquals("Usage: app.md5(string)", run(js, scope, "app.lastError()"));

			run(js, scope, "var got; app.md5('a/b c', function(v) { got = v; })");
			idle();
			run(js, scope, lastScript().substring("javascript:".length()));
			assertEquals(AndroidApp.md5("a/b c"), run(js, scope, "got"));
		} finally {
			Context.exit();
		}
	}
}
