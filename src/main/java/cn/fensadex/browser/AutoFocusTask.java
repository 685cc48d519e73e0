/*
 * Runnable that starts one autofocus pass with the activity's callback, and does nothing once the
 * camera is null.
 */
package cn.fensadex.browser;

class AutoFocusTask implements Runnable {
    final CameraActivity activity;

    AutoFocusTask(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.camera != null) {
            activity.camera.autoFocus(activity.autoFocusCallback);
        }
    }
}
