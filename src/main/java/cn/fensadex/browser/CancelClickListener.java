/*
 * Negative-button handler for the redownload dialog; it only cancels the dialog and leaves the
 * task untouched.
 */
package cn.fensadex.browser;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final RedownloadLongClickListener parent;

    CancelClickListener(RedownloadLongClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
