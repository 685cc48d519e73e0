/*
 * Back or retake handler. In review mode (busy) it reopens camera cameraId, restarts the preview,
 * restores the shutter and camera-switch controls and drops trailing items. Outside review mode it
 * closes the activity.
 */
package cn.fensadex.browser;

import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

class PreviewToggleListener implements View.OnClickListener {
    final CameraActivity activity;

    PreviewToggleListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.busy) {
            activity.photoView.setVisibility(View.GONE);
            activity.surfaceView.setVisibility(View.VISIBLE);
            try {
                // A failure to open or preview the camera is ignored, and the screen still
                // switches back to preview.
                activity.camera = Camera.open(activity.cameraId);
                activity.startPreview();
            } catch (Exception e) {
            }
            activity.busy = false;
            activity.saveButton.setVisibility(View.GONE);
            activity.takePhotoButton.setVisibility(View.VISIBLE);
            if (activity.frontCameraId > 0) {
                activity.findViewById(R.id.change).setVisibility(View.VISIBLE);
            }
            activity.findViewById(R.id.bottom).setVisibility(View.GONE);
            activity.findViewById(R.id.rootLayout).setBackgroundColor(Color.TRANSPARENT);
            int i = activity.itemAdapter.getCount();
            boolean changed = false;

            // remove items from the end until one cannot be removed
            while (--i >= 0 && activity.removeItem(i, false)) {
                changed = true;
            }
            // The adapter is refreshed only when something was removed.
            if (changed) {
                activity.itemAdapter.notifyDataSetChanged();
            }
            activity.thumbnailScroll.setVisibility(View.GONE);
        } else {
            activity.finish();
        }
    }
}
