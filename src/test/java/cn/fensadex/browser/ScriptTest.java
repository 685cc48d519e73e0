/*
 * Runs the page-side bridge script in Rhino with _jself bound to a wrapper around the app's
 * JsBridge, so calls such as app.md5 go through the same bridge strings the WebView would use.
 * Each test enters a Rhino context and loads jsBridgeScript, and runLastScript replays what Java
 * last sent back to the page so that callbacks fire. The tests check how answer strings turn into
 * JS values.
 */
package cn.fensadex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/** Runs res/raw/jself.js, as the app fills it in, with _jself bound to the app's JsBridge. */
public class ScriptTest extends BrowserTestCase {
	/**
	 * Entered in loadPageScript and exited in leavePage. A Rhino context belongs to the thread
	 * that entered it.
	 */
	private Context js;
	private ScriptableObject scope;

	/** The WebView's view of the registered _jself object (JsBridge itself is package-private). */
	public static class PageBridge {
		private final JsBridge bridge;

		PageBridge(JsBridge bridge) {
			this.bridge = bridge;
		}

		/**
		 * Returns the raw answer string, and the script turns it into a JS value.
		 */
		public String bridge(String command) {
			return bridge.bridge(command);
		}
	}

	private Object run(String code) {
		// Unwraps the result so that tests receive String and Boolean as they are and read numbers
		// through Number.
		return Context.jsToJava(js.evaluateString(scope, code, "page", 1, null), Object.class);
	}

	/** Runs what Java evaluated back in the page last. */
	private void runLastScript() {
		idle();
		run(lastScript().substring("javascript:".length()));
	}

	@Before
	public void loadPageScript() {
		js = Context.enter();
		// the WebView hands the page a Java String as a JS string
		js.getWrapFactory().setJavaPrimitiveWrap(false);
		scope = js.initStandardObjects();
		ScriptableObject.putProperty(scope, "_jself", Context.javaToJS(new PageBridge((JsBridge) page().getJavascriptInterface("_jself")), scope));
		// window is made an alias of the global scope before the bridge script runs.
		run("var window = this;");
		run(app.jsBridgeScript.substring("javascript:".length()));
	}

	@After
	public void leavePage() {
		Context.exit();
	}

	@Test
	public void pageCallsComeBackAsValues() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", run("app.md5('abc')"));
		// A number stored with setValue comes back as a number, not as text.
		assertEquals(Boolean.TRUE, run("app.setValue('size', 12)"));
		assertEquals(12.0, ((Number) run("app.getValue('size')")).doubleValue(), 0);
		assertEquals(Boolean.FALSE, run("app.md5()"));
		assertEquals("Usage: app.md5(string)", run("app.lastError()"));

		// With a function argument, the call answers through a script that Java evaluates later,
		// and running that script sets got.
		run("var got; app.md5('a/b c', function(v) { got = v; })");
		runLastScript();
		assertEquals(AndroidApp.md5("a/b c"), run("got"));
	}

	@Test
	public void fsoAndDbiTellTheirLastError() {
		assertEquals(Boolean.FALSE, run("fso.read('missing" + System.nanoTime() + ".txt')"));
		assertTrue(((String) run("fso.lastError()")).length() > 0);
		assertEquals(Boolean.FALSE, run("dbi.exec('insert into nosuch values (1)')"));
		assertTrue(((String) run("dbi.lastError()")).contains("nosuch"));
	}

	@Test
	public void textThatLooksLikeJsonOrNumberStaysText() {
		// A bracketed text that is not valid JSON stays a string, while real JSON comes back as an
		// object.
		assertEquals(Boolean.TRUE, run("fso.write('draft.txt', '[draft] list')"));
		assertEquals("[draft] list", run("fso.read('draft.txt')"));
		assertEquals(Boolean.TRUE, run("fso.write('draft.txt', '{\"a\": [1]}')"));
		assertEquals(1.0, ((Number) run("fso.read('draft.txt').a[0]")).doubleValue(), 0);

		// A leading zero and a lone minus stay strings, both directly and through a callback,
		// whereas -0.5 is read as a number.
		run("app.setValue('zip', '0571'); app.setValue('sign', '-')");
		assertEquals("0571", run("app.getValue('zip')"));
		run("var got; app.getValue('zip', 'x', function(v) { got = v; })");
		runLastScript();
		assertEquals("0571", run("got"));
		run("app.getValue('sign', 'x', function(v) { got = v; })");
		runLastScript();
		assertEquals("-", run("got"));
		run("app.setValue('zip', '-0.5')");
		assertEquals(-0.5, ((Number) run("app.getValue('zip')")).doubleValue(), 0);
	}
}
