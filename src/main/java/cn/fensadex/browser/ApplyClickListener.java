/*
 * Handles a click on the download screen: it opens the activity's config in its browser view and
 * then posts a FinishRunnable that closes the activity 300 ms later.
 */
package cn.fensadex.browser;

import android.view.View;

class ApplyClickListener implements View.OnClickListener {

    final DownloadManager.DownloadActivity activity;

    ApplyClickListener(DownloadManager.DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.browserView.openUrl(activity.config, true);
        activity.handler.postDelayed(new FinishRunnable(this), 300);
    }
}
