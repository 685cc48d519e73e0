/*
 * Hosts one named BrowserView window. It switches that window between the web page, a cover image,
 * child views and full-screen custom video, and passes shake codes and location results into the
 * page as JavaScript calls. onCreate reads the window name, start URL, opener and closing flag
 * from the intent, then run registers the browser with AndroidApp and loads either the URL or the
 * home page. beforeTopFront tracks which child of rootLayout is on top, and the back key uses that
 * state to decide what to close. Every lifecycle change and result not meant for this activity is
 * passed on to AndroidApp.
 */
package cn.fensadex.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public class BrowserActivity extends Activity implements
CustomViewListener, JsonResultCallback, IntResultCallback, Runnable
{
	private int savedOrientation = 0;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private boolean topIsChild = false;
	private boolean wasFullscreen = false;
	
	private ViewGroup rootLayout;
	private ImageView coverView;
	
	private final boolean backEnabled = true;
	private final boolean menuEnabled = true;
	
	private String windowName = "main";
	private BrowserView browser;
	private String startUrl = null;
	private View currentView;
	private boolean closing = false;
	ImageView closeButton;
	
	@Override
	public void onCode(int code) {
		// The page call runs only when the script defines app_onshake, so pages without a handler
		// are left alone.
		browser.evalJs("if (app_onshake) app_onshake("+code+")");
	}
	
	private long lastBackTime = 0;
	ValueCallback fileChooserCallback = null;
	
	@SuppressWarnings("unchecked")
	public void onFileChosen(Uri uri) {
		// The pending chooser callback is used once and then cleared, so each chooser request gets
		// exactly one answer.
		fileChooserCallback.onReceiveValue(uri);
		fileChooserCallback = null;
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onShowCustomView(View view, int requestedOrientation,
	WebChromeClient.CustomViewCallback callback)
	{
		Log.i("video", "onShowCustomView");
		// A second show request while a custom view is already up hides the current one instead of
		// stacking another on top.
		if (customViewCallback != null) {
			onHideCustomView();
			return;
		}
		customViewCallback = callback;
		// The current orientation is saved so that onHideCustomView can restore it.
		savedOrientation = getRequestedOrientation();
		if (savedOrientation != requestedOrientation)
			setRequestedOrientation(requestedOrientation);
		setContentView(view);
		// The existing fullscreen flag is recorded so that hiding only clears fullscreen if this
		// code was the one that turned it on.
		wasFullscreen = (getWindow().getAttributes().flags
		& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		if (!wasFullscreen) {
			getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	@Override
	public void onResult(JSONObject o) {
		browser.evalJs("if (app_location) app_location("+o.toString()+")");
	}
	
	/**
	 * Clears closeButton, so later onClose calls return early and the back key is no longer
	 * blocked by it, then reports whether the intent asked for a closing window.
	 */
	public boolean takeClosingFlag() {
		closeButton = null;
		return closing;
	}
	
	@Override
	public void onHideCustomView() {
		Log.i("video", "onHideCustomView");
		if (customViewCallback == null) {
			return;
		}
		// Chromium callbacks are not notified here
		if (!customViewCallback.getClass().getName()
			.contains(".chromium.")) {
			customViewCallback.onCustomViewHidden();
		}
		customViewCallback = null;
		// Swaps the saved root layout back in place of the video view, then undoes the fullscreen
		// and orientation changes in reverse order.
		setContentView(rootLayout);
		if (!wasFullscreen) {
			getWindow().clearFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		int currentOrientation = getRequestedOrientation();
		if (savedOrientation != currentOrientation)
			setRequestedOrientation(savedOrientation);
	}
	
	@Override
	public void beforeTopFront(View top) {
		// Any top view other than the browser or the cover counts as a child, which the back key
		// closes first.
		topIsChild = (top != browser && top != coverView);
		// A hidden view fades in over 1500 ms while the previous top view fades out; a view that
		// is already visible is only raised, with no animation.
		if (top.getVisibility() != View.VISIBLE) {
			Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeIn.setFillAfter(true);
			fadeIn.setDuration(1500);
			top.setAnimation(fadeIn);
			fadeOut.setFillAfter(false);
			fadeOut.setDuration(1500);
			fadeOut.setAnimationListener(new HideAfterAnimationListener(
			this, currentView));
			currentView.setAnimation(fadeOut);
			top.setVisibility(View.VISIBLE);
		}
		top.bringToFront();
		// The close button sits in the same layout, so it has to be raised again whenever the
		// browser comes to the front, or it would end up hidden behind it.
		if (top == browser && closeButton != null)
			closeButton.bringToFront();
		currentView = top;
	}
	
	@Override
	public void onClose() {
		// The button is added only if the intent created it and it has no parent yet, so repeated
		// close calls add it at most once.
		if (closeButton == null || closeButton.getParent() != null)
			return;
		
		closeButton.setImageResource(R.drawable.closing);
		closeButton.setOnClickListener(new FinishClickListener(this));
		closeButton.setOnLongClickListener(
		new BottomToggleLongClickListener(this));
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(4, 4, 4, 4);
		closeButton.setLayoutParams(lp);
		rootLayout.addView(closeButton);
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
		// Cancelled results return before super is called.
		if (resultCode != Activity.RESULT_OK)
			return;
		
		// 10 is the file chooser request
		if (reqCode == 10) {
			if (intent == null) return;
			onFileChosen(intent.getData());
		} else {
			// Any other request code belongs to AndroidApp, which forwards it.
			AndroidApp app = (AndroidApp) getApplication();
			app.forwardActivityResult(reqCode, intent);
		}
		super.onActivityResult(reqCode, resultCode, intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		rootLayout = findViewById(R.id.rootLayout);
		browser = findViewById(R.id.browser);
		Intent intent = getIntent();
		try {
			String appname = intent.getStringExtra("appname");
			// updatesDir is a static field on AndroidApp, so the last window created decides its
			// value; "Updates" is used when there is no appname extra.
			if (appname == null) throw new Exception();
			AndroidApp.updatesDir = appname;
		} catch (Exception e) {
			AndroidApp.updatesDir = "Updates";
		}
		try {
			startUrl = intent.getStringExtra("url");
			windowName = intent.getStringExtra("name");
			// startUrl has already been read before this throw; a missing name only resets
			// windowName to main and leaves the opener unset.
			if (windowName == null) throw new Exception();
			String opener = intent.getStringExtra("opener");
			browser.setOpener(opener);
		} catch (Exception ignored) {
			windowName = "main";
		}
		if (intent.getBooleanExtra("closing", false)) {
			closing = true;
			closeButton = new ImageView(this);
		}
		browser.setName(windowName);
		coverView = findViewById(R.id.cover);
		currentView = coverView;
		browser.setCover(coverView);
		// With no URL, the cover stays visible and run is posted 100 ms later, with this activity
		// acting as the Runnable; with a URL, the cover is hidden and the page loads at once.
		if (startUrl == null) {
			browser.setVisibility(View.INVISIBLE);
			new Handler().postDelayed(this, 100);
		} else {
			currentView.setVisibility(View.INVISIBLE);
			run();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AndroidApp application = (AndroidApp) getApplication();
		application.unregisterView(browser);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (customViewCallback != null) {
				onHideCustomView();
			} else if (topIsChild) {
				AndroidApp application = (AndroidApp) getApplication();
				application.unregisterView(currentView);
				
				ViewGroup rootView = findViewById(R.id.rootLayout);
				int childCount = rootView.getChildCount();
				// After the child is unregistered, the last child of the root layout is the one
				// drawn on top, and it becomes the new current view.
				currentView = rootView.getChildAt(childCount-1);
				
				beforeTopFront(currentView);
			} else {
				if (windowName.equals("main") && closeButton == null) {
					long backTime = System.currentTimeMillis();
					// For example, a press at 10000 ms after a previous one at 0 only shows the
					// toast and records 10000, while a second press at 11500 ms is within 2000 ms
					// and exits.
					if (backTime - lastBackTime > 2000) {
						Toast.makeText(this, R.string.str_exiting, Toast.LENGTH_SHORT).show();
						lastBackTime = backTime;
					} else {
						finish();
						// The main window ends the whole process rather than just finishing the
						// activity.
						getApplication().onTerminate();
						System.exit(0);
					}
				} else {
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		browser.pauseTimers();
		// WebView.onPause exists only on API 11 and up, which is why it is guarded; pauseTimers,
		// by contrast, affects every WebView in the process.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) browser.onPause();
		
		AndroidApp application = (AndroidApp) getApplication();
		application.onActivityPause(this);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		browser.resumeTimers();
		AndroidApp application = (AndroidApp) getApplication();
		application.onActivityResume(this);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) browser.onResume();
	}
	
	@Override
	public void run() {
		AndroidApp application = (AndroidApp) getApplication();
		// The browser is registered under its window name before it is set up and before anything
		// loads.
		application.registerView(browser, windowName);
		browser.initWebView();
		if (startUrl != null)
			browser.openUrl(startUrl, true);
		else
			application.loadHome(browser);
	}
}
