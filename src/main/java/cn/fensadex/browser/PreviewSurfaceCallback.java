/*
 * On each surface change it restarts the camera preview: it stops the preview, ignoring errors
 * when none is running, and calls activity.startPreview. Nothing is done while the camera or
 * surface is missing, and creation and destruction are ignored.
 */
package cn.fensadex.browser;

import android.util.Log;
import android.view.SurfaceHolder;

class PreviewSurfaceCallback implements SurfaceHolder.Callback {
    final CameraActivity activity;

    PreviewSurfaceCallback(CameraActivity activity) {
        this.activity = activity;
    }

    //== SurfaceHolder.Callback start ===========
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        if (activity.camera == null || holder.getSurface() == null) {
            return;
        }
        Log.i("surfaceChanged", "width:" + width + " height:" + height);
        try {
            activity.camera.stopPreview();
        } catch (Exception e) {
        }
        activity.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
//== End of SurfaceHolder.Callback ==========

}
