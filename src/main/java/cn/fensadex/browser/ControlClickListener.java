/*
 * Click handler whose only job is to make the activity switch cameras.
 */
package cn.fensadex.browser;

import android.view.View;

class ControlClickListener implements View.OnClickListener {
    final CameraActivity activity;

    ControlClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.switchCamera();
    }
}
