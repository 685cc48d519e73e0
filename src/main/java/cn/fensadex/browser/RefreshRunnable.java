/*
 * Removes every pending callback and message on the activity handler, then redraws the whole
 * download list from the adapter.
 */
package cn.fensadex.browser;

class RefreshRunnable implements Runnable {

    final DownloadManager.DownloadActivity activity;

    RefreshRunnable(DownloadManager.DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.removeCallbacksAndMessages(null);
        activity.adapter.notifyDataSetChanged();
    }
}
