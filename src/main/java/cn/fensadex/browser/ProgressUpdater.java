/*
 * Runs once a second on the activity handler while a media player exists. It updates the time
 * label and seek bar, and hides the toolbar on the seventh tick since idleCounter was last reset.
 */
package cn.fensadex.browser;

import android.view.View;

class ProgressUpdater implements Runnable {

    final PlayerActivity activity;

    ProgressUpdater(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // When mediaPlayer is null nothing is reposted, so the loop stops.
        if (activity.mediaPlayer != null) {
            // 控制工具栏显示
            if (++activity.idleCounter == 7)
                activity.toolbar.setVisibility(View.INVISIBLE);
            // 更新播放进度
            int total = activity.mediaPlayer.getDuration();
            int position = activity.mediaPlayer.getCurrentPosition();
            activity.timeView.setText(activity.formatTime(position));
            // Skipped while seeking so the update does not fight the user's drag. For example,
            // position 30000, max 1000 and total 120000 give 250.
            if (total > 0 && !activity.seeking) {
                long progress = position * activity.seekBar.getMax() / total;
                activity.seekBar.setProgress((int) progress);
            }

            // 1s 后调度下次执行
            activity.handler.postDelayed(this, 1000);
        }
    }
}
