/*
 * Starts playback of the activity's URL only once the video surface has been created and only when
 * a URL is set; size changes and surface destruction are not handled here.
 */
package cn.fensadex.browser;

import android.view.SurfaceHolder;

class VideoSurfaceCallback implements SurfaceHolder.Callback {

    final PlayerActivity activity;

    VideoSurfaceCallback(PlayerActivity activity) {
        this.activity = activity;
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (activity.url != null) {
            // 在此进行播放初始化
            activity.startPlayback(activity.url);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
