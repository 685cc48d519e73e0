/*
 * Runs the script given to setUrl in the browser view and then finishes the activity. It does this
 * only once both the view's finish callback has fired and a script has been set, in either order.
 */
package cn.fensadex.browser;

class BrowserFinishListener implements StringCallback {

    final CameraActivity activity;

    private String url;
    private boolean finished;
    private BrowserView browserView;

    public BrowserFinishListener(CameraActivity activity, BrowserView browserView) {
        this.activity = activity;
        url = null;
        finished = false;
        this.browserView = browserView;
        // Registering here is what routes the view's finish callback to onResult.
        browserView.setOnFinishListener(this);
    }

    private void submitUrl() {
        browserView.evalJs(url);
        activity.finish();
    }

    @Override
    public void onResult(String message) {
        finished = true;
        if (url != null) {
            submitUrl();
        }
    }

    public void setUrl(String url) {
        this.url = url;
        if (finished) {
            submitUrl();
        }
    }
}
