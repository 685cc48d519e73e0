/*
 * Dialog button handler that calls capture on its CameraActivity whenever the button is pressed,
 * whichever button it is.
 */
package cn.fensadex.browser;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {

    final CameraActivity activity;

    ExitClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.capture();
    }
}
