/*
 * Finds the player's surface view, stores it and its holder on the activity and registers the
 * activity's surface callback on that holder.
 */
package cn.fensadex.browser;

import android.view.SurfaceHolder;

class SurfaceSetupTask implements Runnable
{
    final PlayerActivity activity;

    SurfaceSetupTask(PlayerActivity _a) {
        this.activity = _a;
    }

    @Override
    public void run() {
        activity.surfaceView = activity.findViewById(R.id.surface);
        activity.surfaceHolder = activity.surfaceView.getHolder();
        if(activity.surfaceHolder != null){
            activity.surfaceHolder.addCallback(activity.surfaceCallback);
            // The push-buffer type matters only on older Android versions.
            activity.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }
}
