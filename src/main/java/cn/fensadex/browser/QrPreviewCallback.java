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
        com.a.a.i source = new com.a.a.i(data, width, height, 0, 0, width, height, false);
        com.a.a.c binaryBitmap = new com.a.a.c(new com.a.a.a.i(
                source));
        com.a.a.j reader = new com.a.a.b.a_2();
        try
        {
            String url = reader.a(binaryBitmap).a();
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
