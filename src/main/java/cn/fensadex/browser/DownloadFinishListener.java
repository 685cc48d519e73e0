/*
 * Click handler that closes the DownloadActivity when the view it is set on is clicked.
 */
package cn.fensadex.browser;

import android.view.View;

class DownloadFinishListener implements View.OnClickListener {

    final DownloadManager.DownloadActivity activity;

    DownloadFinishListener(DownloadManager.DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
