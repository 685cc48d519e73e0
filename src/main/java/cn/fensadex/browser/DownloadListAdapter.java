/*
 * Adapts the DownloadManager's task list to a ListView. getView builds a DownloadItemView for a
 * new row or reuses the recycled one, then binds the task at that position.
 */
package cn.fensadex.browser;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

// 任务列表适配器
class DownloadListAdapter extends BaseAdapter {

    final DownloadManager manager;

    DownloadListAdapter(DownloadManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public int getCount() {
        // The count comes from the shared DownloadManager.instance, while items are read from the
        // manager passed in.
        return DownloadManager.instance.getTaskCount();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position yields null, which bind ignores.
        if (position < 0 || position >= manager.tasks.size())
            return null;
        return manager.tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever tasks are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadItemView downloadItemView;
        if (convertView == null) {
            downloadItemView = new DownloadItemView(manager, parent.getContext());

        } else {
            downloadItemView = (DownloadItemView) convertView;
        }

        downloadItemView.bind((DownloadTask) getItem(position));
        return downloadItemView;
    }
}
