/*
 * Handles WebView chrome events for a BrowserView. JavaScript alert, confirm and prompt become
 * dialogs titled with the app name, and file inputs open a content picker whose result
 * BrowserActivity hands back through a stored callback. Geolocation requests ask the user, and
 * custom video views go to the view's listener. Load progress drives a slide transition through
 * loadingFinished: reaching 100 arms it, the next load copies the old page into the cover image,
 * and past 70 percent the new page slides in while the cover slides out and ProgressHideListener
 * hides it.
 */
package cn.fensadex.browser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

class BrowserChromeClient extends WebChromeClient {
	final BrowserView view;
    private View loadingView;
    /**
     * Starts true so the first load shows no transition; onProgressChanged sets it false at
     * progress 100 and back to true once a slide has been started.
     */
    private boolean loadingFinished = true;

	BrowserChromeClient(BrowserView view) {
		super();
		this.view = view;
	}

	/**
	 * Every dialog here shares the app-name title and a KeyIgnoreListener, so key presses, back
	 * included, are consumed by that listener and do not reach the dialog.
	 */
	private AlertDialog.Builder newDialogBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(view.activity);
		builder.setTitle(view.getResources().getString(R.string.app_name));
		builder.setOnKeyListener(new KeyIgnoreListener(this));
		return builder;
	}

	@Override
	public View getVideoLoadingProgressView() {
        // Inflated on the first request and reused for every later one.
        if (loadingView == null) {
        	LayoutInflater inflater = view.activity.getLayoutInflater();
            loadingView = inflater.inflate(R.layout.dialog_waiting, null);
        }
        return loadingView;
    }

	/**
	 * <input type=file>: the pick comes back to BrowserActivity as request 10.
	 */
	public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
		// The host must be a BrowserActivity or this cast throws; acceptType and capture are not
		// used, and any MIME type can be picked.
		BrowserActivity activity = (BrowserActivity) view.activity;
		activity.fileChooserCallback = callback;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		activity.startActivityForResult(intent, 10);
	}

	/**
	 * <input type=file> from Android 5 on: the same pick, handed back as a one-element array.
	 */
	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> callback, FileChooserParams params) {
		// Wraps the array callback so the single-Uri path can be reused; the params are ignored,
		// and a null pick arrives as a one-element array holding null.
		openFileChooser(new ValueCallback<Uri>() {
			public void onReceiveValue(Uri uri) {
				callback.onReceiveValue(new Uri[] { uri });
			}
		}, null, null);
		return true;
	}

	@Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return super.onConsoleMessage(consoleMessage);
    }

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin,
			final GeolocationPermissions.Callback callback) {
		AlertDialog.Builder builder = newDialogBuilder();
		builder.setMessage(origin + " wants to use your location");
		builder.setCancelable(false);
		// OK grants the origin and the neutral button denies it; the final false in both means the
		// answer is not retained for later requests.
		builder.setPositiveButton(
				view.getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, true, false);
					}
				});
		builder.setNeutralButton(
				view.getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, false, false);
					}
				});
		builder.create().show();
		super.onGeolocationPermissionsShowPrompt(origin, callback);
	}

	@Override
	public void onHideCustomView() {
		if (view.listener != null)
			view.listener.onHideCustomView();
	}

	@Override
	public boolean onJsAlert(WebView webView, String url, String message,
			JsResult result) {
		AlertDialog.Builder builder = newDialogBuilder();
		builder.setPositiveButton(
				view.getResources().getString(R.string.btn_ok), null);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.create().show();
		// The result is confirmed as soon as the dialog is shown, so the script resumes without
		// waiting; the OK button only closes the dialog.
		result.confirm();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView webView, String url, String message,
			final JsResult result) {
		AlertDialog.Builder builder = newDialogBuilder();
		builder.setMessage(message);
		// Each way of closing settles the result: OK confirms it, while the neutral button and
		// cancelling both cancel it.
		builder.setCancelable(true);
		builder.setPositiveButton(
				view.getResources().getString(R.string.btn_ok),
				new ConfirmOkClickListener(this, result));
		builder.setNeutralButton(view.getResources().getString(R.string.btn_cancel),
				new ConfirmCancelClickListener(this, result));
		builder.setOnCancelListener(new CancelDismissListener(this, result));
		builder.create().show();
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView webView, String url, String message,
			String defaultValue, final JsPromptResult result) {
		AlertDialog.Builder builder = newDialogBuilder();
		final EditText tb = new EditText(webView.getContext());
		tb.setSingleLine();
		tb.setText(defaultValue);
		// The prompt message replaces the app-name title, and defaultValue pre-fills the input.
		builder.setTitle(message);
		builder.setView(tb);
		builder.setPositiveButton(
				view.getResources().getString(R.string.btn_ok),
				new PromptConfirmClickListener(this, result, tb));
		builder.setNeutralButton(view.getResources().getString(R.string.btn_cancel),
				new PromptCancelClickListener(this, result));
		builder.setOnCancelListener(new PromptCancelDismissListener(this, result));
		AlertDialog confirmDlg = builder.create();
		// Asks for the soft keyboard to be shown as the dialog opens, so the text can be typed at
		// once.
		confirmDlg.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);  
		confirmDlg.show();
		return true;
	}

	@Override
	public void onProgressChanged(WebView webView, int newProgress) {
		super.onProgressChanged(webView, newProgress);
		// No transition runs unless the view has a cover image.
		if (view.cover != null) {
			if (!loadingFinished) {
				// Copies the current page from the drawing cache into the cover; the bitmap is
				// copied so it outlives the cache being switched off two steps later.
				if (view.cover.getVisibility() != View.VISIBLE) {
					webView.setDrawingCacheEnabled(true);
					Bitmap drawBitmap = webView.getDrawingCache(false);
					if (drawBitmap != null) {
						view.cover.setImageBitmap(Bitmap
								.createBitmap(drawBitmap));
						view.cover.setVisibility(View.VISIBLE);
						view.cover.bringToFront();
					}
					webView.setDrawingCacheEnabled(false);
				}
				// Past 70 percent the web view moves from one width to the right into place while
				// the cover moves one width to the left, both over 500 ms and kept at their end
				// positions.
				if (newProgress > 70) {
					TranslateAnimation right = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 1,
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.RELATIVE_TO_SELF, 0);
					right.setFillAfter(true);
					right.setDuration(500);
					webView.setAnimation(right);

					TranslateAnimation left = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.RELATIVE_TO_SELF, -1,
							TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.RELATIVE_TO_SELF, 0);
					left.setFillAfter(true);
					left.setDuration(500);
					view.cover.setAnimation(left);
					left.setAnimationListener(hideAnimationListener);
					// Setting this stops later progress events on the same load from restarting
					// the slide.
					loadingFinished = true;
				}
			}
			// Checked after the block above, so a load that reaches 100 arms the next one.
			// Example: the first page's progress 80 and 100 only set the flag to false; on the
			// next page, progress 10 takes the snapshot and 75 starts the slide.
			if (newProgress == 100) {
				loadingFinished = false;
			}
		}
	}

	@Override
	public void onShowCustomView(View customView,
			int requestedOrientation,
			android.webkit.WebChromeClient.CustomViewCallback callback) {
		// Calls the two-argument super form, then passes the orientation and callback on to the
		// view's listener, if there is one.
		super.onShowCustomView(customView, callback);
		if (view.listener != null)
			view.listener.onShowCustomView(customView, requestedOrientation, callback);
	}

	@Override
	public void onShowCustomView(View customView,
			android.webkit.WebChromeClient.CustomViewCallback callback) {
		// The older callback form delegates with a requested orientation of 0.
		onShowCustomView(customView, 0, callback);
	}

	private final Animation.AnimationListener hideAnimationListener = new ProgressHideListener(this);
}
