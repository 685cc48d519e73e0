/*
 * Receives the JPEG from a capture. It stops focusing and the preview, then builds
 * activity.capturedBitmap: mirrored for camera 1, scaled to the target size and rotated by the
 * activity's orientation. Finally it switches the screen to review mode by showing the photo,
 * hiding the preview and shutter, showing save and the bottom bar, and setting busy.
 */
package cn.fensadex.browser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.View;

class PhotoCallback implements Camera.PictureCallback {
    final CameraActivity activity;

    PhotoCallback(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        camera.cancelAutoFocus();
        camera.stopPreview();
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
        Matrix m = new Matrix();

        if (activity.cameraId == 1) {
            // mirror the front camera picture horizontally
            Matrix flip = new Matrix();
            flip.setValues(new float[]{-1.0f, 0, 0, 0, 1.0f, 0, 0, 0, 1.0f});
            m.postConcat(flip);
        }
        int bw = b.getWidth();
        int bh = b.getHeight();

        // Scales by target width over picture width and target height over picture height, then
        // rotates when orientation is nonzero.
        m.postScale(activity.targetWidth / bw, activity.targetHeight / bh);
        if (activity.orientation != 0) {
            m.postRotate(activity.orientation);
        }
        activity.capturedBitmap = Bitmap.createBitmap(b, 0, 0, bw, bh, m, true);
        // createBitmap can hand back the source itself, so the source is recycled only when a new
        // bitmap was made; otherwise the shown bitmap would be recycled.
        if (activity.capturedBitmap != b) {
            b.recycle();
        }
        // busy marks review mode, which PreviewToggleListener and ItemSelectListener check.
        activity.busy = true;
        activity.photoView.setImageBitmap(activity.capturedBitmap);
        activity.photoView.setVisibility(View.VISIBLE);
        activity.surfaceView.setVisibility(View.GONE);
        activity.takePhotoButton.setVisibility(View.GONE);
        activity.saveButton.setVisibility(View.VISIBLE);
        // The camera-switch button is only hidden when a front camera exists, matching where
        // PreviewToggleListener shows it again.
        if (activity.frontCameraId > 0) {
            activity.findViewById(R.id.change).setVisibility(View.GONE);
        }
        activity.findViewById(R.id.rootLayout).setBackgroundColor(Color.WHITE);
        activity.findViewById(R.id.bottom).setVisibility(View.VISIBLE);
    }
}
