/*
 * Touch listener for the status overlay that removes it on a tap and clears app.statusView, so the
 * next error builds a new overlay.
 */
package cn.fensadex.browser;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

class TextDismissListener implements View.OnTouchListener
{
    final AndroidApp app;

    private int downX;
    private int downY;

    TextDismissListener(AndroidApp _app) {
        this.app = _app;
    }

    private void removeErrorView()
    {
        ViewGroup vg = (ViewGroup)app.statusView.getParent();
        vg.removeView(app.statusView);
        app.statusView = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(app.statusView == null){
            return false;
        }

        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            downX = (int)event.getX();
            downY = (int)event.getY();
        }
        else if (action == MotionEvent.ACTION_UP) {
            int upX = (int) event.getX();
            int upY = (int) event.getY();
            int distanceX = downX - upX;
            int distanceY = downY - upY;
            // A tap is a release within about 3 px of the press: moving 1 and 2 px gives 1 + 4 = 5
            // and removes it, while 2 and 3 px gives 13 and keeps it.
            if (distanceX * distanceX + distanceY * distanceY <= 10) {
                removeErrorView();
            }
        }

        return true;
    }
}
