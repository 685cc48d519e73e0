/*
 * Shutter handler that asks the open camera for a JPEG only, with no shutter or raw callback,
 * handled by the activity's pictureCallback.
 */
package cn.fensadex.browser;

import android.view.View;

class TakePictureListener implements View.OnClickListener {
    final CameraActivity activity;

    TakePictureListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.camera.takePicture(null, null, activity.pictureCallback);
    }
}
