/*
 * Autofocus completion handler that, whatever the result, reposts AutoFocusTask after 1000 ms.
 * This keeps focusing in a loop until the camera is gone.
 */
package cn.fensadex.browser;

import android.hardware.Camera;

class FocusCallback implements Camera.AutoFocusCallback {
    final CameraActivity activity;

    FocusCallback(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        activity.handler.postDelayed(activity.autoFocusTask, 1000);
    }
}
