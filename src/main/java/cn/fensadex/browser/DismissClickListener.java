/*
 * Dialog button handler that only dismisses the dialog it belongs to and takes no other action.
 */
package cn.fensadex.browser;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final CameraActivity activity;

    DismissClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
