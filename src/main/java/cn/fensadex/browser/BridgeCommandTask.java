/*
 * Runs one command sent from a web page, chosen by its action name, against the hosting web view,
 * the app's other named views or the activity. Callers create it, fill value and target through
 * the setters, then run it. It creates and changes views, so it must run on the main thread.
 * sendError builds or extends an on-screen message overlay shared through app.statusView, open and
 * navigate load pages, back and forward move through history, eval runs script and close finishes
 * the activity; unknown actions do nothing.
 */
package cn.fensadex.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.URLDecoder;

import cn.fensadex.jsbridge.AppWebView;

class BridgeCommandTask implements Runnable
{
    final AndroidApp app;
    private final String action;
    private final AppWebView host;
    private String value;
    private String target;

    public BridgeCommandTask(AndroidApp _app, AppWebView _host, String _action) {
        this.app = _app;

        this.value = null;
        this.target = null;

        this.host = _host;
        this.action = _action;
    }

    /**
     * With decode set, URL escapes are undone, so "a%20b+c" becomes "a b c"; a string whose
     * escapes URLDecoder rejects is kept unchanged.
     */
    public void setValue(String value, boolean decode) {
        if(decode) {
            try {
                this.value = URLDecoder.decode(value, "utf-8");
            } catch (Exception e) {
                // malformed escapes: the text is taken as it is
                this.value = value;
            }
        }
        else {
            this.value = value;
        }
    }

    /**
     * Same decoding rule as setValue, here for the window name that open uses.
     */
    public void setTarget(String value, boolean decode) {
        if(decode) {
            try {
                this.target = URLDecoder.decode(value, "utf-8");
            } catch (Exception e) {
                // malformed escapes: the text is taken as it is
                this.target = value;
            }
        }
        else {
            this.target = value;
        }
    }

    @Override
    public void run()
    {
        if(this.action.equals("sendError")){
            // The overlay is made only once; later errors are appended as new lines until the
            // overlay is removed and statusView is null again.
            if(app.statusView == null){
                Activity activity = this.host.getActivity();
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                ViewGroup vg = activity.findViewById(R.id.rootLayout);
                app.statusView = new TextView(activity);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, metrics.heightPixels / 4);
                app.statusView.setLayoutParams(params);
                vg.addView(app.statusView);

                app.statusView.setMovementMethod(ScrollingMovementMethod.getInstance());
                app.statusView.setOnTouchListener(app.touchListener);
                app.statusView.setTextSize(18);
                app.statusView.setTextColor(Color.WHITE);
                app.statusView.setPadding(2, 0, 2, 0);
                app.statusView.setBackgroundColor(Color.argb(168, 0, 0, 0));
                app.statusView.setText(this.value);
            }
            else{
                app.statusView.setText(app.statusView.getText() + "\n" + this.value);
            }
        }
        else if(this.action.equals("open")){
            // 需要参数
            if(this.value == null || this.target == null){
                return;
            }

            // Relative URLs are resolved against the host page before any window loads them.
            this.value = this.host.resolveUrl(this.value);

            // A target equal to the host's own name loads in place; a name with no open view
            // starts a new BrowserActivity carrying the name, the URL and the opener's name; an
            // open view is scrolled to the top and reused.
            if(this.target.equals(this.host.getName())){
                this.host.openUrl(this.value, true);
            }
            else{
                BrowserView bv = (BrowserView)app.webViews.get(this.target);

                if(bv == null) {
                    Activity activity = this.host.getActivity();
                    Intent intent = new Intent();

                    intent.setClass(activity, BrowserActivity.class);
                    intent.putExtra("name", this.target);
                    intent.putExtra("url", this.value);
                    intent.putExtra("opener", this.host.getName());

                    activity.startActivity(intent);
                }
                else{
                    bv.scrollTo(0, 0);
                    bv.openUrl(this.value, true);
                }
            }
        }
        else if(this.action.equals("back")){
            this.host.goBack();
        }
        else if(this.action.equals("forward")){
            this.host.goForward();
        }
        else if(this.action.equals("navigate")){
            // Always loads in the host view, which is scrolled to the top first.
            this.value = this.host.resolveUrl(this.value);

            this.host.getView().scrollTo(0, 0);
            this.host.openUrl(this.value, true);
        }
        else if(this.action.equals("eval")){
            this.host.evalJs(this.value);
        }
        else if(this.action.equals("close")){
            Activity activity = this.host.getActivity();
            // The exit animation is set after finish; an empty or unrecognized direction, compared
            // case-insensitively, leaves resid at 0, which means no animation.
            activity.finish();

            // 退出动画
            if(this.value != null && this.value.length() >= 1){
                int resid = 0;
                this.value = this.value.toLowerCase();

                if(this.value.equals("down")){
                    resid = R.anim.down_out;
                }
                else if(this.value.equals("up")){
                    resid = R.anim.up_out;
                }
                else if(this.value.equals("left")){
                    resid = R.anim.left_out;
                }
                else if(this.value.equals("right")){
                    resid = R.anim.right_out;
                }
                else if(this.value.equals("fade")){
                    resid = R.anim.fade_out;
                }

                activity.overridePendingTransition(0, resid);
            }
        }
    }
}
