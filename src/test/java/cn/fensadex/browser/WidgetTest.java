/*
 * Drives native widgets as page scripts do: each call() path is key/0/method/args, and every
 * answer is a string. create() takes the _objN key from app.create's answer, and widget() finds
 * the view by the id held in that key. Tests then compare the answers with the view's own state.
 * User actions on a view are followed by idle(), and lastScript() shows the callback that was sent
 * once setEvent has turned that event on.
 */
package cn.fensadex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Native widgets made by app.create(type, info) and called as _objN by the page. */
@SuppressWarnings("deprecation")
public class WidgetTest extends BrowserTestCase {

	/**
	 * URLEncoder writes spaces as +, the form style, so they are turned into %20; "Go / 走" travels
	 * as Go%20%2F%20%E8%B5%B0, and it stays one path segment because the slash is escaped too.
	 */
	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	private String created;

	/** app.create(type, info): the _objN key of the new widget. */
	private String create(String type, String info) throws Exception {
		String obj = created = call("app/0/create/" + type + "/" + enc(info));
		// The answer must open with the key and then _fn; group 1 is the key, such as _obj3.
		Matcher m = Pattern.compile("^\\{_KEY:\"(_obj\\d+)\", _fn:\"").matcher(obj);
		assertTrue(obj, m.find());
		return m.group(1);
	}

	/** key.method(args...) as the page calls it. */
	private String on(String key, String method, String... args) throws Exception {
		// Builds key/0/method and then one encoded segment per argument, so on("_obj3",
		// "setPosition", "5", "6") calls _obj3/0/setPosition/5/6.
		StringBuilder sb = new StringBuilder(key).append("/0/").append(method);
		for (String arg : args)
			sb.append('/').append(enc(arg));
		return call(sb.toString());
	}

	private <T extends View> T widget(String key) {
		// The view id is read from the key; T is fixed by the caller's variable.
		return view.findViewById(AndroidApp.parseObjectId(key));
	}

	private void pressRight(View v) {
		// A right-arrow press stands for a user move on seek and rating bars.
		v.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		idle();
	}

	@Test
	public void buttonTextAndClickReachThePage() throws Exception {
		String b = create("button", "{\"text\":\"OK\"}");
		// The _fn text lists method names separated by spaces: the button's own, like setText and
		// getText, and ones every widget has, like setEvent and lastError.
		assertTrue(created, created.contains("setText getText") && created.contains("setEvent lastError"));
		Button button = widget(b);
		assertSame(view, button.getParent());
		assertEquals("OK", on(b, "getText"));
		// Methods without a result answer with the text void.
		assertEquals("void", on(b, "setText", "Go / 走"));
		assertEquals("Go / 走", button.getText().toString());
		assertEquals("Go / 走", on(b, "getText"));
		// three values as in CSS: top, left and right, bottom
		assertEquals("void", on(b, "setPadding", "1", "2", "3"));
		assertEquals("[2,1,2,3]", "[" + button.getPaddingLeft() + "," + button.getPaddingTop() + ","
			+ button.getPaddingRight() + "," + button.getPaddingBottom() + "]");
		assertEquals("true", on(b, "setEvent", "click", "true"));
		button.performClick();
		idle();
		assertEquals("javascript:" + b + ".onclick()", lastScript());
	}

	@Test
	public void commonMethodsPlaceShowAndReportErrors() throws Exception {
		// Info may be query text; visible=false hides the view as GONE.
		String c = create("checkbox", "left=10&top=20&width=120&height=40&visible=false");
		View box = widget(c);
		assertEquals("[10,20,120,40]", on(c, "getPosition"));
		assertEquals(View.GONE, box.getVisibility());
		on(c, "setPosition", "5", "6");
		assertEquals("[5,6,120,40]", on(c, "getPosition"));
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) box.getLayoutParams();
		assertEquals(5, params.x);
		assertEquals(6, params.y);
		on(c, "setVisible", "true");
		assertEquals("true", on(c, "isVisible"));
		// An unknown method answers null, and lastError names the class CheckBox rather than the
		// type text.
		assertEquals("null", on(c, "nosuch"));
		assertEquals("Usage: CheckBox.nosuch not found", on(c, "lastError"));
		// Too few arguments still answer void; lastError then holds the usage line, where width=
		// and height= mark the arguments that may be left out.
		assertEquals("void", on(c, "setPosition", "5"));
		assertEquals("Usage: CheckBox.setPosition(left, top, width=, height=)", on(c, "lastError"));
		// An unknown type gives false instead of an object text.
		assertEquals("false", call("app/0/create/nosuch"));
	}

	@Test
	public void checkBoxAndSwitchCheckAndClick() throws Exception {
		for (String type : new String[] {"checkbox", "switch"}) {
			String c = create(type, "{\"checked\":true}");
			assertEquals("true", on(c, "isChecked"));
			on(c, "setChecked", "false");
			assertEquals("false", on(c, "isChecked"));
			on(c, "setEvent", "click", "true");
			// The click flips false back to true before onclick is sent.
			widget(c).performClick();
			idle();
			assertEquals("true", on(c, "isChecked"));
			assertEquals("javascript:" + c + ".onclick()", lastScript());
		}
		String s = create("switch", "text=Wifi");
		assertEquals("Wifi", on(s, "getText"));
	}

	@Test
	public void comboBoxSelectsAndReportsChange() throws Exception {
		// the page may write the type in any case
		String c = create("comboBox", "{\"items\":[\"a\",\"b\",\"c\"],\"index\":1}");
		assertEquals("[\"a\",\"b\",\"c\"]", on(c, "getItems"));
		assertEquals("1", on(c, "getIndex"));
		assertEquals("true", on(c, "setEvent", "change", "true"));
		// Unlike a seek bar's setValue, setIndex from the page does send onchange, with the new
		// index.
		on(c, "setIndex", "2");
		assertEquals("2", on(c, "getIndex"));
		assertEquals("javascript:" + c + ".onchange(2)", lastScript());
	}

	@Test
	public void dialogShowsAndReportsButton() throws Exception {
		String d = create("dialog", "{\"title\":\"Hi\",\"text\":\"Sure?\",\"buttons\":[\"Yes\",\"No\"]}");
		assertEquals("Hi", on(d, "getTitle"));
		on(d, "setText", "Really?");
		assertEquals("Really?", on(d, "getText"));
		on(d, "setEvent", "click", "true");
		on(d, "show");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Really?", shadowOf(dialog).getMessage().toString());
		// With buttons Yes and No, the negative button is the second one, so its click reports
		// index 1.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("javascript:" + d + ".onclick(1)", lastScript());
		on(d, "show");
		on(d, "close");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void imageLoadsSrcAndClicks() throws Exception {
		String name = "img" + System.nanoTime() + ".png";
		File file = AndroidApp.resolveFile(name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A 3 by 2 PNG, so a drawable 3 wide proves this file was loaded.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		String i = create("image", "{\"src\":\"" + name + "\"}");
		assertEquals(name, on(i, "getSrc"));
		ImageView image = widget(i);
		assertEquals(3, image.getDrawable().getIntrinsicWidth());
		// A missing file leaves the old image and src in place and puts the missing name in
		// lastError.
		on(i, "setSrc", "nosuch.png");
		assertEquals("nosuch.png", on(i, "lastError"));
		assertEquals(name, on(i, "getSrc"));
		on(i, "setEvent", "click", "true");
		image.performClick();
		idle();
		assertEquals("javascript:" + i + ".onclick()", lastScript());
	}

	@Test
	public void listViewClickGivesPosition() throws Exception {
		String l = create("listview", "{\"items\":[\"x\",\"y\"]}");
		on(l, "setItems", "[\"x\",\"y\",\"z\"]");
		assertEquals("[\"x\",\"y\",\"z\"]", on(l, "getItems"));
		on(l, "setEvent", "click", "true");
		ListView list = widget(l);
		list.performItemClick(null, 2, 2);
		idle();
		assertEquals("javascript:" + l + ".onclick(2)", lastScript());
	}

	@Test
	public void seekBarAndRatingBarReportUserChange() throws Exception {
		String s = create("seekbar", "{\"max\":40,\"value\":10}");
		assertEquals("40", on(s, "getMax"));
		assertEquals("10", on(s, "getValue"));
		on(s, "setEvent", "change", "true");
		// set by the page: no event
		on(s, "setValue", "20");
		assertEquals("20", on(s, "getValue"));
		// lastScript may still hold an earlier script; it only must not mention this seek bar.
		assertFalse(lastScript().contains(s));
		// One key step, 2 here because Android takes max/20 for max 40, moves the value from 20 to
		// 22.
		pressRight(widget(s));
		assertEquals("javascript:" + s + ".onchange(22)", lastScript());

		String r = create("ratingbar", "{\"stars\":4,\"value\":2.5}");
		assertEquals("4", on(r, "getStars"));
		assertEquals("2.5", on(r, "getValue"));
		on(r, "setEvent", "change", "true");
		// One key step takes the rating from 2.5 to 3.0, sent as a float.
		pressRight(widget(r));
		assertEquals("javascript:" + r + ".onchange(3.0)", lastScript());
	}

	@Test
	public void scrollViewHoldsWidgetsAndScrolls() throws Exception {
		String sv = create("scrollview", "left=0&top=0&width=200&height=100");
		String t = create("textview", "left=0&top=0&width=200&height=500");
		assertEquals("true", on(sv, "add", t));
		View text = widget(t);
		// add places the widget inside a container that is the scroll view's child, so the scroll
		// view is its grandparent.
		assertSame(widget(sv), text.getParent().getParent());
		assertEquals("false", on(sv, "add", "_obj99999"));
		idle();
		on(sv, "scrollTo", "0", "30");
		assertEquals(30, widget(sv).getScrollY());
	}

	@Test
	public void textFieldAndTextViewKeepTheirValues() throws Exception {
		String f = create("textfield", "{\"hint\":\"name\",\"password\":true,\"align\":\"right\"}");
		assertEquals("name", on(f, "getHint"));
		assertEquals("true", on(f, "isPassword"));
		// Only a horizontal part was given; the answer adds top as the vertical one.
		assertEquals("right top", on(f, "getAlign"));
		on(f, "setAlign", "center bottom");
		assertEquals("center bottom", on(f, "getAlign"));
		on(f, "setPassword", "false");
		assertEquals("false", on(f, "isPassword"));
		on(f, "setEvent", "change", "true");
		on(f, "setText", "abc");
		assertEquals("abc", on(f, "getText"));
		assertEquals("javascript:" + f + ".onchange()", lastScript());

		String t = create("textview", "{\"text\":\"Hello\",\"color\":\"#ff0000\"}");
		assertEquals("Hello", on(t, "getText"));
		// getColor answers the Android color int in decimal, so #ff0000 gives Color.RED, -65536.
		assertEquals(Color.RED + "", on(t, "getColor"));
		on(t, "setColor", "#0000ff");
		assertEquals(Color.BLUE + "", on(t, "getColor"));
		on(t, "setAlign", "left top");
		assertEquals("left top", on(t, "getAlign"));
	}

	@Test
	public void progressBarAndWebViewKeepTheirValues() throws Exception {
		String p = create("progressbar", "{\"max\":200,\"value\":50}");
		assertEquals("200", on(p, "getMax"));
		assertEquals("50", on(p, "getValue"));
		on(p, "setValue", "150");
		assertEquals("150", on(p, "getValue"));

		// After this page finishes loading, a web view's relative url sub/a.html resolves against
		// /dir/, and /b.html against the host root.
		finishLoad("http://localhost:18080/dir/index.html");
		String w = create("webview", "{\"url\":\"sub/a.html\"}");
		assertEquals("http://localhost:18080/dir/sub/a.html", on(w, "getUrl"));
		on(w, "load", "/b.html");
		assertEquals("http://localhost:18080/b.html", on(w, "getUrl"));
	}
}
