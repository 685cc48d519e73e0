/*
 * Redraws a single download row in place by rebinding its visible child view through the adapter.
 */
package cn.fensadex.browser;

import android.view.View;

class RowRefreshRunnable implements Runnable {

    final DownloadManager.DownloadActivity activity;
    final int position;

    RowRefreshRunnable(DownloadManager.DownloadActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        // The child index is relative to the first visible row; for example, position 7 with first
        // visible 5 is child 2. Rows that are off screen are skipped.
        int pos = position - activity.listView.getFirstVisiblePosition();
        if (pos < 0 || position > activity.listView.getLastVisiblePosition())
            return;
        View view = activity.listView.getChildAt(pos);
        if (view != null) {
            activity.adapter.getView(position, view, activity.listView);
        }
    }
}
