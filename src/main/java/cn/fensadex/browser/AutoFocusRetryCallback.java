/*
 * Focus callback that, whatever the outcome, posts the activity's autoFocusRunnable again one
 * second later, so the camera keeps refocusing.
 */
package cn.fensadex.browser;

import android.hardware.Camera;

class AutoFocusRetryCallback implements Camera.AutoFocusCallback
{
    final ScancodeActivity activity;

    AutoFocusRetryCallback(ScancodeActivity _activity) {
        this.activity = _activity;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        activity.handler.postDelayed(activity.autoFocusRunnable, 1000);
    }
}
