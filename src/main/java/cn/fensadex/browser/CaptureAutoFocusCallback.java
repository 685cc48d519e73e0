/*
 * Focus callback that takes a picture, handed to the activity's pictureCallback, only when
 * focusing succeeded; a failed focus does nothing further.
 */
package cn.fensadex.browser;

import android.hardware.Camera;

class CaptureAutoFocusCallback implements Camera.AutoFocusCallback
{
    final ScancodeActivity activity;

    CaptureAutoFocusCallback(ScancodeActivity _activity) {
        this.activity = _activity;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success)
        {
            camera.takePicture(null, null, activity.pictureCallback);
        }
    }
}
