/*
 * Tapping a row in the download list asks the shared DownloadManager to resume the task at that
 * row's position; the view and id are ignored.
 */
package cn.fensadex.browser;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {

    final DownloadManager.DownloadActivity activity;

    ItemClickListener(DownloadManager.DownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        DownloadManager.instance.resumeTaskAt(position);
    }
}
