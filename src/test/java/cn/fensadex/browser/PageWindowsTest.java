/*
 * Exercises the window side of the bridge: win and opener commands that open, navigate, evaluate
 * and close windows, the debug overlay and error page, JavaScript dialogs, geolocation and file
 * choosers handled by BrowserChromeClient, the loading cover animation, and back-key handling.
 * Windows are views registered under names with the app. Opening an unknown name starts a
 * BrowserActivity from an intent, which the tests then build by hand with Robolectric and look up
 * through app.findView. Helpers press dialog buttons, send touch pairs, read the fullscreen flag
 * and deliver the back key, and idle runs posted work so results exist before each assert.
 */
package cn.fensadex.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PageWindowsTest extends BrowserTestCase {
	static final String HOME = "http://localhost:18080/";

	/** main opens window "child" with win.open; the app's started activity is built from that intent. */
	private BrowserActivity openChild() {
		// The main page must be loaded first so that b.html resolves against HOME. The idle
		// afterwards runs the new activity's posted setup before callers look up the child view by
		// name.
		finishLoad(HOME);
		assertEquals("void", call("win/0/open/b.html/child"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		BrowserActivity child = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		idle();
		return child;
	}

	private BrowserChromeClient chrome() {
		// The client is read back from the WebView's shadow, so the tests call the same instance
		// the page uses.
		return (BrowserChromeClient) page().getWebChromeClient();
	}

	private static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * Sends a down at x and an up at upX 50 ms later on the same row. In the overlay test, a 30 px
	 * move counts as a swipe and a 1 px move as a tap.
	 */
	private static void tap(View v, float x, float upX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, upX, 5, 0));
	}

	private boolean fullscreen() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	private static boolean back(Activity a) {
		// Calls onKeyDown directly, and the result is whether the activity consumed the key.
		return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void winOpenNavigatesNamedWindowOrStartsNewOne() {
		finishLoad(HOME);
		// Naming the current window loads the URL into it in place and starts no activity.
		assertEquals("void", call("win/0/open/a.html/main"));
		assertEquals(HOME + "a.html", lastScript());
		assertNull(shadowOf(activity).getNextStartedActivity());

		BrowserActivity child = openChild();
		BrowserView cv = app.findView("child");
		assertEquals(HOME + "b.html", shadowOf(cv).getLastLoadedUrl());
		// The child remembers main as its opener and is bound to the activity that was built from
		// the intent.
		assertEquals("main", cv.getOpener());
		assertSame(child, cv.getActivity());

		// a known name loads into that window, no new activity
		assertEquals("void", call("win/0/open/c.html/child"));
		assertEquals(HOME + "c.html", shadowOf(cv).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// no name: a fresh "webNN" window, numbered by the open windows
		call("win/0/open/" + "%2Fd%2Fe.html");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("web02", intent.getStringExtra("name"));
		// The encoded /d/e.html resolves from the host root, and the calling window is passed
		// along as the opener.
		assertEquals(HOME + "d/e.html", intent.getStringExtra("url"));
		assertEquals("main", intent.getStringExtra("opener"));

		// once "child" closes, a fresh name still differs from the open "web02"
		Robolectric.buildActivity(BrowserActivity.class, intent).setup();
		app.unregisterView(cv); // as the child's onDestroy does
		// With main and web02 open, counting alone would give web02 again, yet the answer is
		// web03.
		call("win/0/open/f.html");
		assertEquals("web03", shadowOf(activity).getNextStartedActivity().getStringExtra("name"));
	}

	@Test
	public void winNavigateBackForwardEval() {
		finishLoad(HOME + "x/list.html");
		// Scrolling first shows that navigate resets the scroll to the top.
		view.scrollTo(0, 40);
		assertEquals(40, view.getScrollY());
		// The escaped argument is decoded before resolving, so item.html%3Fid%3D1 becomes
		// item.html?id=1 under /x/.
		assertEquals("void", call("win/0/navigate/item.html%3Fid%3D1"));
		assertEquals(HOME + "x/item.html?id=1", lastScript());
		assertEquals(0, view.getScrollY());
		call("win/0/navigate/100%.html"); // not a valid escape: taken as it is
		assertEquals(HOME + "x/100%.html", lastScript());
		// Pushing two entries gives the shadow WebView a history, so back and forward each reach
		// it exactly once.
		page().pushEntryToHistory(HOME + "x/list.html");
		page().pushEntryToHistory(HOME + "x/item.html");
		call("win/0/back");
		call("win/0/forward");
		assertEquals(1, page().getGoBackInvocations());
		assertEquals(1, page().getGoForwardInvocations());
		// eval decodes its argument and loads it as a javascript: URL.
		call("win/0/eval/alert(%22a%2Fb%22)");
		assertEquals("javascript:alert(\"a/b\")", lastScript());
	}

	@Test
	public void openerActsOnTheOpeningWindow() {
		BrowserActivity child = openChild();
		BrowserView main = view;
		// Making the child the calling window means opener commands address main.
		view = app.findView("child");
		assertEquals("void", call("opener/0/navigate/n.html"));
		assertEquals(HOME + "n.html", shadowOf(main).getLastLoadedUrl());
		assertEquals("void", call("opener/0/eval/x%3D1"));
		assertEquals("javascript:x=1", shadowOf(main).getLastLoadedUrl());
		// Closing through opener finishes main's activity and leaves the child running.
		assertEquals("void", call("opener/0/close"));
		assertTrue(activity.isFinishing());
		assertFalse(child.isFinishing());

		// no opener, or the opener window is gone: false, nothing done
		view = main;
		// main has no opener, so the command answers false.
		assertEquals("false", call("opener/0/navigate/n.html"));
		view = app.findView("child");
		// Once main is unregistered, the child's opener name no longer resolves, and main's last
		// URL stays unchanged.
		app.unregisterView(main);
		assertEquals("false", call("opener/0/eval/x%3D2"));
		assertEquals("javascript:x=1", shadowOf(main).getLastLoadedUrl());
	}

	@Test
	public void winCloseFinishesWithExitAnimation() {
		BrowserActivity child = openChild();
		view = app.findView("child");
		// The close argument picks the exit animation regardless of case: down gives down_out and
		// Fade gives fade_out.
		assertEquals("void", call("win/0/close/down"));
		assertTrue(child.isFinishing());
		assertEquals(R.anim.down_out, shadowOf(child).getPendingTransitionExitAnimationResourceId());

		view = app.findView("main");
		call("win/0/close/Fade");
		assertTrue(activity.isFinishing());
		assertEquals(R.anim.fade_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void debugOverlayShowsFailedCallsUntilTapped() {
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootLayout);
		int children = root.getChildCount();
		call("app/0/fly");
		// Without showError, a failed call adds no child to rootLayout.
		assertEquals(children, root.getChildCount());

		assertEquals("true", call("app/0/showError/true"));
		// With showError on, each failed call appends a line to one TextView added to rootLayout
		// and kept in app.statusView. The bare win/0 adds the second line.
		call("app/0/fly");
		call("win/0");
		TextView overlay = (TextView) root.getChildAt(children);
		assertSame(app.statusView, overlay);
		assertEquals("Usage: app.fly not found\nprocotol error", overlay.getText().toString());

		tap(overlay, 10, 40); // a swipe scrolls, it does not close
		assertSame(root, overlay.getParent());
		// A nearly still tap removes the overlay and clears app.statusView.
		tap(overlay, 10, 11);
		assertNull(overlay.getParent());
		assertNull(app.statusView);
	}

	@Test
	public void loadErrorShowsErrorPage() {
		call("app/0/showError/true");
		// With showError on, a load error shows the bundled _error404.html asset and writes the
		// failing URL into the overlay.
		page().getWebViewClient().onReceivedError(view, -2, "host lookup", HOME + "gone.html");
		idle();
		assertEquals("file:///android_asset/_error404.html", lastScript());
		assertEquals(HOME + "gone.html", app.statusView.getText().toString());
	}

	@Test
	public void alertConfirmAndPromptSettleThePage() {
		// Robolectric's JsResult shadow records cancel() instead of passing it to the receiver
		final List<JsResult> confirmed = new ArrayList<JsResult>();
		// The receiver collects only confirmed results, so cancelled ones are checked through the
		// shadow.
		JsResult.ResultReceiver receiver = r -> confirmed.add(r);

		JsResult alert = new JsResult(receiver);
		// An alert answers true and is confirmed at once, with result true, while its dialog still
		// shows the message.
		assertTrue(chrome().onJsAlert(view, HOME, "hello", alert));
		assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(confirmed.contains(alert) && alert.getResult());

		JsResult yes = new JsResult(receiver);
		chrome().onJsConfirm(view, HOME, "sure?", yes);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(confirmed.contains(yes) && yes.getResult());
		JsResult no = new JsResult(receiver);
		chrome().onJsConfirm(view, HOME, "sure?", no);
		// The neutral button serves as the refusing button, and it cancels just as dismissing the
		// dialog does.
		press(DialogInterface.BUTTON_NEUTRAL);
		JsResult dismissed = new JsResult(receiver);
		chrome().onJsConfirm(view, HOME, "sure?", dismissed);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertTrue(shadowOf(no).wasCancelled() && shadowOf(dismissed).wasCancelled());

		JsPromptResult text = new JsPromptResult(receiver);
		// The prompt's EditText starts with the default value, and the positive button returns
		// whatever text it then holds.
		chrome().onJsPrompt(view, HOME, "Name?", "Li", text);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals("Li", input.getText().toString());
		input.setText("Wang");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Wang", text.getStringResult());
		JsPromptResult cancelled = new JsPromptResult(receiver);
		chrome().onJsPrompt(view, HOME, "Name?", "Li", cancelled);
		// Neutral cancels the prompt, and the result never reaches the receiver as confirmed.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(shadowOf(cancelled).wasCancelled());
		assertFalse(confirmed.contains(cancelled));
	}

	@Test
	public void geolocationPromptPassesTheChoiceUnremembered() {
		final List<String> answers = new ArrayList<String>();
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
		chrome().onGeolocationPermissionsShowPrompt("http://a.cn", callback);
		// The dialog cannot be cancelled, so it can only be left through a button. Positive passes
		// allow true, neutral passes false, and retain is false both times.
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
		press(DialogInterface.BUTTON_POSITIVE);
		chrome().onGeolocationPermissionsShowPrompt("http://b.cn", callback);
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("[http://a.cn true false, http://b.cn false false]", answers.toString());
	}

	@Test
	public void coverSlidesAwayFromTheSecondLoad() {
		finishLoad(HOME);
		BrowserChromeClient chrome = chrome();
		// On the first load the cover fades out at 100 without sliding, and ends up GONE.
		chrome.onProgressChanged(view, 80);
		chrome.onProgressChanged(view, 100);
		assertFalse(view.cover.getAnimation() instanceof TranslateAnimation);
		assertEquals(View.GONE, view.cover.getVisibility()); // faded out under the first page

		// Robolectric's WebView has no size to snapshot: the cover shows as the snapshot would
		view.cover.setVisibility(View.VISIBLE);
		// At 30 nothing slides yet. At 80 the cover and the page both start a TranslateAnimation,
		// a later 90 keeps that same animation instead of restarting it, and one second of looper
		// time leaves the cover GONE.
		chrome.onProgressChanged(view, 30);
		assertFalse(view.cover.getAnimation() instanceof TranslateAnimation);
		chrome.onProgressChanged(view, 80);
		Animation slide = view.cover.getAnimation();
		assertTrue(slide instanceof TranslateAnimation && view.getAnimation() instanceof TranslateAnimation);
		chrome.onProgressChanged(view, 90);
		assertSame(slide, view.cover.getAnimation());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, view.cover.getVisibility());
	}

	@Test
	public void backKeyLeavesVideoThenChildViewThenWarnsBeforeExit() {
		// Counts how many times the custom view's hidden callback runs.
		final int[] hidden = {0};
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		View video = new View(activity);
		// The video replaces rootLayout as the first child of content and turns fullscreen on.
		// Back hides it, runs the callback once, puts rootLayout back and clears fullscreen.
		chrome().onShowCustomView(video, () -> hidden[0]++);
		assertSame(video, content.getChildAt(0));
		assertTrue(fullscreen());
		assertTrue(back(activity));
		assertEquals(1, hidden[0]);
		assertSame(activity.findViewById(R.id.rootLayout), content.getChildAt(0));
		assertFalse(fullscreen());
		// a page that hid the status bar keeps it hidden after the video
		call("app/0/showStatus/false");
		chrome().onShowCustomView(video, () -> hidden[0]++);
		back(activity);
		assertEquals(2, hidden[0]);
		assertTrue(fullscreen());

		ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootLayout);
		// A sub view registered in the same activity is closed by back before any exit warning: it
		// is detached and unregistered, and no toast appears.
		BrowserView sub = new BrowserView(activity);
		sub.setName("sub");
		root.addView(sub);
		app.registerView(sub, "sub");
		sub.initWebView();
		shadowOf(sub).getWebViewClient().onPageFinished(sub, HOME + "sub.html");
		idle();
		assertTrue(back(activity));
		assertNull(sub.getParent());
		assertNull(app.findView("sub"));
		assertNull(ShadowToast.getLatestToast());

		// With only main left, back consumes the key, shows the str_exiting toast and does not
		// finish the activity.
		assertTrue(back(activity));
		assertEquals(app.getString(R.string.str_exiting), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backKeyClosesChildWindow() {
		BrowserActivity child = openChild();
		// In a child window, back finishes the activity outright without the exit toast.
		assertTrue(back(child));
		assertTrue(child.isFinishing());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void fileChooserPickReachesThePage() {
		final List<Uri> chosen = new ArrayList<Uri>();
		// openFileChooser starts a GET_CONTENT pick with request code 10, and the returned data
		// URI reaches the callback once.
		chrome().openFileChooser(uri -> chosen.add(uri), "image/*", "");
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Uri uri = Uri.parse("content://media/external/images/1");
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(1, chosen.size());
		assertEquals(uri, chosen.get(0));

		// the WebView of Android 5 and later asks through onShowFileChooser
		final List<Uri[]> picked = new ArrayList<Uri[]>();
		// This path answers true even with null parameters, uses the same request code, and hands
		// back the URI inside an array.
		assertTrue(chrome().onShowFileChooser(view, uris -> picked.add(uris), null));
		pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(10, pick.requestCode);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(1, picked.size());
		assertArrayEquals(new Uri[] { uri }, picked.get(0));
	}
}
