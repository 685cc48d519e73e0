/*
 * Starts one autofocus pass with the activity's autoFocusCallback, and skips it once the
 * activity's camera has been set to null.
 */
package cn.fensadex.browser;

class AutoFocusRunnable implements Runnable
{
    final ScancodeActivity activity;

    AutoFocusRunnable(ScancodeActivity _activity) {
        this.activity = _activity;
    }

    @Override
    public void run() {
        if (activity.camera != null)
        {
            activity.camera.autoFocus(activity.autoFocusCallback);
        }
    }
}
