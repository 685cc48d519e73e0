/*
 * Drives the page bridge through call with command paths of the form object/id/method/arguments,
 * and checks the string each command answers along with its side effects on preferences, toasts,
 * orientation, window flags, started intents and rendered templates. BrowserTestCase supplies app,
 * activity, view and the helpers call, finishLoad, lastScript and idle. With id 0 every answer
 * comes back directly as the string result of call.
 */
package cn.fensadex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PageBridgeTest extends BrowserTestCase {

	@Test
	public void md5Base64AndStoredValues() {
		assertEquals("0cc175b9c0f1b6a831c399e269772661", call("app/0/md5/a"));
		// The Base64 answer keeps a trailing newline, which is why other tests trim it before
		// comparing.
		assertEquals("YWJj\n", call("app/0/base64/abc"));
		// Page values are stored in the preferences file named after the package, with js_ put in
		// front of the key.
		assertEquals("true", call("app/0/setValue/color/red"));
		assertEquals("red", app.getSharedPreferences(app.getPackageName(), 0).getString("js_color", null));
		assertEquals("red", call("app/0/getValue/color"));
		// A key that was never stored answers the default given after it.
		assertEquals("none", call("app/0/getValue/size/none"));
	}

	@Test
	public void wrongCallsAnswerFalseWithUsage() {
		// A call without its required argument answers false and leaves a usage text. lastError
		// hands that text back once and then clears it, so the second read is empty.
		assertEquals("false", call("app/0/md5"));
		assertEquals("Usage: app.md5(string)", call("app/0/lastError"));
		assertEquals("", call("app/0/lastError"));
		assertEquals("false", call("app/0/fly"));
		assertEquals("Usage: app.fly not found", call("app/0/lastError"));
	}

	@Test
	public void localOfPointsIntoAppFolder() {
		String updates = "file://" + new File(AndroidApp.rootDir, "Updates").getAbsolutePath();
		// An encoded leading slash maps the path into the Updates folder under rootDir and returns
		// it as a file URL.
		assertEquals(updates + "/a/b.html", call("app/0/localOf/%2Fa%2Fb.html"));
		// With a trailing 0 or -1, the name comes back as it was instead of being mapped into the
		// folder.
		assertEquals("a.html", call("app/0/localOf/a.html/0"));
		assertEquals("none.html", call("app/0/localOf/none.html/-1"));
	}

	@Test
	public void toastOrientationAndStatusBar() {
		assertEquals("true", call("app/0/showToast/hello"));
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals("true", call("app/0/setOrientation/landscape"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals("false", call("app/0/setOrientation/sideways"));
		// Both auto and smart select the sensor orientation. Landscape is set before each one so
		// that the check sees a real change.
		for (String free : new String[] {"auto", "smart"}) {
			call("app/0/setOrientation/landscape");
			assertEquals(free, "true", call("app/0/setOrientation/" + free));
			assertEquals(free, ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		}
		// Hiding the status bar sets FLAG_FULLSCREEN on the window, and showing it again clears
		// the flag.
		assertEquals("false", call("app/0/showStatus/false"));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		call("app/0/showStatus/true");
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void navigateResolvesAgainstPage() {
		finishLoad("http://localhost:18080/news/list.html");
		assertEquals("void", call("app/0/navigate/item.html"));
		assertEquals("http://localhost:18080/news/item.html", lastScript());
	}

	@Test
	public void startOpensClosableWindow() {
		// start launches a BrowserActivity whose intent carries the app name and a closing flag
		// set to true.
		assertEquals("void", call("app/0/start/news"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("news", intent.getStringExtra("appname"));
		assertTrue(intent.getBooleanExtra("closing", false));

		// Building that activity switches AndroidApp.updatesDir to the app name. view is then
		// pointed at the new main window so that the following calls reach it, and after apploaded
		// the close button has a parent.
		BrowserActivity started = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		idle();
		view = app.findView("main");
		assertEquals("news", AndroidApp.updatesDir);
		call("apploaded");
		ImageView close = started.closeButton;
		assertNotNull(close.getParent());
		assertEquals("true", call("app/0/isQing"));
	}

	@Test
	public void osInfoAndNetworkType() throws Exception {
		assertTrue(call("app/0/osInfo").startsWith("{\"name\":\"Android\""));
		// networkType echoes the bridge's networkState as text.
		assertEquals(app.bridge.networkState + "", call("app/0/networkType"));
	}

	@Test
	public void renderFillsTemplateBesidePage() throws Exception {
		// The template is written beside index.html so render finds list.stm next to the loaded
		// page. Trace: title news passes through uppercase to give NEWS; n is 2, which is more
		// than 1, so the paragraph is kept; left,3 cuts alpha and beta to alp and bet; the output
		// ends with a newline.
		File dir = new File(AndroidApp.rootDir, "Updates");
		FileOutputStream out = new FileOutputStream(new File(dir, "list.stm"));
		out.write(("<h1>{title|uppercase}</h1><tpl:if name=\"n\" opcode=\"more\" value=\"1\"><p>{n} items</p></tpl:if>"
				+ "<ul><tpl:loop name=\"items\"><li>{name|left,3}</li></tpl:loop></ul>").getBytes("utf-8"));
		out.close();
		finishLoad("file://" + dir.getAbsolutePath() + "/index.html");
		String json = "{\"title\":\"news\",\"n\":2,\"items\":[{\"name\":\"alpha\"},{\"name\":\"beta\"}]}";
		assertEquals("<h1>NEWS</h1><p>2 items</p><ul><li>alp</li><li>bet</li></ul>\n",
				call("app/0/render/list/" + java.net.URLEncoder.encode(json, "UTF-8")));
	}
}
