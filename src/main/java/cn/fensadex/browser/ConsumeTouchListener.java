/*
 * Touch listener that returns true for every event, so the view it is attached to consumes all
 * touches.
 */
package cn.fensadex.browser;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {

    final CameraActivity activity;

    ConsumeTouchListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
