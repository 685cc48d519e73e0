/*
 * Long-pressing a download row whose task has ended offers a dialog to download it again.
 * Confirming restarts the task through ConfirmClickListener; cancelling just closes the dialog.
 */
package cn.fensadex.browser;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class RedownloadLongClickListener implements AdapterView.OnItemLongClickListener {

    final DownloadManager.DownloadActivity activity;

    RedownloadLongClickListener(DownloadManager.DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        DownloadTask task = (DownloadTask) parent.getItemAtPosition(position);
        // 如果该任务已经结束, 则弹出确认框, 是否重新下载
        if (task != null && task.state > DownloadTask.STATE_RUNNING) {
            // Only states numerically above STATE_RUNNING count as ended, so this depends on the
            // order of the state constants.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(R.string.str_redown).setCancelable(true)
                    .setTitle(activity.getResources().getString(R.string.app_name))
                    .setPositiveButton(android.R.string.ok, new ConfirmClickListener(this, task))
                    .setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
            builder.create().show();
        }
        // Returns true in every case, so the long press is consumed and no item click follows it.
        return true;
    }
}
