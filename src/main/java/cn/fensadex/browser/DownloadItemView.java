/*
 * Builds one row of the download list in code: an icon at the top left, the task name to its
 * right, a status label at the right edge aligned with the name's bottom, and a thin progress bar
 * under them spanning from the name to the status. bind maps a task's state and byte counts onto
 * these views, and formatSize turns byte counts into B, K, M or G text.
 */
package cn.fensadex.browser;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

// 每条下载任务显示视图
class DownloadItemView extends RelativeLayout {

    final DownloadManager manager;

    public ImageView icon = null;
    public ProgressBar progressBar = null;
    public TextView nameText = null;
    public TextView statusText = null;

    public DownloadItemView(DownloadManager manager, Context context) {
        super(context);

        this.manager = manager;

        icon = new ImageView(context);
        // Ids 1 to 3 are the anchors used by the RelativeLayout rules below: nameText sits right
        // of id 1, statusText aligns to id 2's bottom, and the bar spans from id 2's left edge to
        // id 3's right edge.
        icon.setId(1);
        // Sizes and margins in this layout are raw pixels, not dp.
        RelativeLayout.LayoutParams lp = new LayoutParams(48, 48);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(icon, lp);

        nameText = new TextView(context);
        nameText.setId(2);
        // 设置字体大小
        float size = nameText.getTextSize() * 1.4f;
        // getTextSize returns pixels, so the unit must be PX; the default sp unit would scale the
        // 1.4x value by density again.
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        nameText.setTextColor(Color.BLACK);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.RIGHT_OF, 1);
        lp.setMargins(5, 2, 0, 0);
        addView(nameText, lp);

        statusText = new TextView(context);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, 2);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 2, 5, 0);
        statusText.setId(3);
        statusText.setTextColor(Color.BLACK);
        addView(statusText, lp);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // A fixed height of 5 px gives a thin bar, and its width comes from the left and right
        // alignment rules.
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, 5);
        lp.addRule(RelativeLayout.BELOW, 2);
        lp.addRule(RelativeLayout.ALIGN_LEFT, 2);
        lp.addRule(RelativeLayout.ALIGN_RIGHT, 3);
        lp.setMargins(0, 6, 0, 0);
        addView(progressBar, lp);
    }

    /**
     * Picks the largest unit that keeps the value at 1 or more. For example, 500 gives 500B, 1536
     * gives 1536/1024 = 1.50K, and 5242880 gives 5.00M. The number's decimal separator follows the
     * default locale.
     */
    private String formatSize(long size) {
        String result;
        if (size >= 1024 * 1024) {
            if (size < 1024 * 1024 * 1024) {
                double s = ((double) size) / 1024 / 1024;
                result = String.format(Locale.getDefault(), "%.2fM", s);
            } else {
                double s = ((double) size) / 1024 / 1024 / 1024;
                result = String.format(Locale.getDefault(), "%.2fG", s);
            }
        } else {
            if (size < 1024) {
                result = size + "B";
            } else {
                double s = ((double) size) / 1024;
                result = String.format(Locale.getDefault(), "%.2fK", s);
            }
        }
        return result;
    }

    /**
     * Fills the row from a task and does nothing for a null task. Every call sets the icon, status
     * text and bar visibility, so a recycled row takes on the new task's look completely.
     */
    public void bind(DownloadTask task) {
        if (task != null) {
            if (task.displayName != null)
                nameText.setText(task.displayName);
            else
                nameText.setText(task.name);

            // Queued, canceled and paused tasks share the download icon. Running shows the paused
            // icon, error shows the error icon, and every remaining state falls through to the
            // finish icon.
            if (task.state == DownloadTask.STATE_QUEUED
                    || task.state == DownloadTask.STATE_CANCELED
                    || task.state == DownloadTask.STATE_PAUSED) {
                // 等待或者暂停
                icon.setImageResource(R.drawable.download);

            } else if (task.state == DownloadTask.STATE_RUNNING) {
                icon.setImageResource(R.drawable.paused);

            } else if (task.state == DownloadTask.STATE_ERROR) {
                icon.setImageResource(R.drawable.error);

            } else {
                icon.setImageResource(R.drawable.finish);
            }

            if (task.state == DownloadTask.STATE_FINISHED) {
                // Finished always shows a full bar and the total size, whatever downloaded holds.
                progressBar.setVisibility(VISIBLE);
                progressBar.setProgress(100);
                statusText.setText(formatSize(task.total));

            } else if (task.state == DownloadTask.STATE_ERROR) {
                progressBar.setVisibility(GONE);
                statusText.setText(R.string.str_failed);

            } else {
                // 更新下载状态
                if (task.total < 1) {
                    // A total below 1 means the size is unknown, so no percentage can be shown.
                    // The text shows the bytes received so far, or connecting while running with
                    // nothing received, or waiting otherwise.
                    progressBar.setVisibility(GONE);
                    if (task.downloaded > 0) {
                        statusText.setText(formatSize(task.downloaded));
                    } else if (task.state == DownloadTask.STATE_RUNNING) {
                        statusText.setText(R.string.str_connect);
                    } else {
                        statusText.setText(R.string.str_waiting);
                    }

                } else {
                    progressBar.setVisibility(VISIBLE);
                    // For example, 512 downloaded of 2048 total gives 25.0; the bar is set to the
                    // truncated 25 and the text reads 25.0%.
                    double percentage = (100.0 * task.downloaded) / task.total;
                    progressBar.setProgress((int) percentage);
                    statusText.setText(String.format("%.1f%%", percentage));
                }
            }
        }
    }
}
