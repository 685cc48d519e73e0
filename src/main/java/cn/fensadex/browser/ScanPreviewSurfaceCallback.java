/*
 * Configures and restarts the scan screen's camera preview whenever the preview surface changes
 * size. It reads the camera, mode, preview callback, handler and autofocus task from the
 * ScancodeActivity it holds, and asks that activity to pick a preview size. Only after all of that
 * does it start the preview. Surface creation and destruction do nothing here.
 */
package cn.fensadex.browser;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.List;

class ScanPreviewSurfaceCallback implements SurfaceHolder.Callback
{
    final ScancodeActivity activity;

    ScanPreviewSurfaceCallback(ScancodeActivity _activity) {
        this.activity = _activity;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if ((activity.camera == null) || (holder.getSurface() == null))
        {
            return;
        }
        try
        {
            // The preview may not be running yet, so a failure to stop it is ignored. Preview
            // parameters are changed while the preview is stopped.
            activity.camera.stopPreview();
        }
        catch (Exception e){
            // do nothing
        }

        try
        {
            // Portrait surfaces (width < height) rotate the preview 90 degrees. For example,
            // 1080x1920 uses 90 and 1920x1080 uses 0.
            if(width < height) {
                // 竖屏
                activity.camera.setDisplayOrientation(90);
            }
            else {
                // 横屏
                activity.camera.setDisplayOrientation(0);
            }

            // 根据屏幕得到支持的预览尺寸
            Camera.Parameters parameters = activity.camera.getParameters();
            List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
            Camera.Size cameraSize = activity.chooseOptimalSize(sizeList, width, height);

            List<Integer> pictureFormats = parameters.getSupportedPictureFormats();
            if (pictureFormats.contains(ImageFormat.RGB_565))
            {
                parameters.setPictureFormat(ImageFormat.RGB_565);
            }
            else
            {
                parameters.setPictureFormat(ImageFormat.JPEG);
            }

            parameters.setPreviewSize(cameraSize.width, cameraSize.height);
            Log.i("camera", "PreviewSize width:" + cameraSize.width + " height:" + height);

            parameters.setPictureSize(cameraSize.width, cameraSize.height);

            activity.camera.setPreviewDisplay(holder);

            // Outside PHOTO mode, frames go to the activity's preview callback and an autofocus
            // run is scheduled 1000 ms later.
            if (!activity.mode.equals("PHOTO")) {
                activity.camera.setPreviewCallback(activity.previewCallback);
                activity.handler.postDelayed(activity.autoFocusRunnable, 1000);
            }

            // Parameters are applied before startPreview so the chosen sizes and format take
            // effect. Any exception in this block is only printed, and the preview then stays
            // stopped.
            activity.camera.setParameters(parameters);
            activity.camera.startPreview();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder)
    {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder)
    {

    }
}
