/*
 * Positive-button handler for the redownload dialog: it restarts the chosen task through the
 * shared DownloadManager instance, then dismisses the dialog.
 */
package cn.fensadex.browser;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final RedownloadLongClickListener parent;
    final DownloadTask task;

    ConfirmClickListener(RedownloadLongClickListener parent, DownloadTask task) {
        this.parent = parent;
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DownloadManager.instance.restartTask(task);
        dialog.dismiss();
    }
}
