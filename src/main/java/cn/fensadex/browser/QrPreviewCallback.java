/*
 * Tries to read a QR code from each camera preview frame using ZXing; the first decoded text goes
 * back to the caller as the "result" extra with RESULT_OK, and the activity finishes.
 */
package cn.fensadex.browser;

import android.content.Intent;
import android.hardware.Camera;
import android.util.Log;

class QrPreviewCallback implements Camera.PreviewCallback
{
    final ScancodeActivity activity;

    QrPreviewCallback(ScancodeActivity _activity) {
        this.activity = _activity;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int width = camera.getParameters().getPreviewSize().width;
        int height = camera.getParameters().getPreviewSize().height;
        // The whole frame is read as a luminance plane of width by height bytes, the leading part
        // of the preview buffer, without mirroring.
        com.google.zxing.PlanarYUVLuminanceSource source = new com.google.zxing.PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        com.google.zxing.BinaryBitmap binaryBitmap = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                source));
        com.google.zxing.Reader reader = new com.google.zxing.qrcode.QRCodeReader();
        try
        {
            String url = reader.decode(binaryBitmap).getText();
            Log.i("zxing", url);
            Intent intent = new Intent();
            intent.putExtra("result", url);
            activity.setResult(activity.RESULT_OK, intent);
            activity.finish();
        }
        catch (Exception e)
        {
            // 当前帧未识别出条码，等待下一帧
        }
    }
}
