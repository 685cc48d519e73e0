/*
 * Long-press handler that asks before deleting a list row. The position is handed to
 * DeleteConfirmListener, which does the removal only on OK; Cancel uses the activity's shared
 * negative listener.
 */
package cn.fensadex.browser;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class DeleteItemListener implements AdapterView.OnItemLongClickListener {
    final CameraActivity activity;

    DeleteItemListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
        StringBuilder sb = new StringBuilder(64);

        sb.append(activity.getResources().getString(R.string.str_delete));
        // The row view must be a TextView; its text shows in parentheses after the delete string,
        // e.g. text X gives "<delete>(X)?".
        sb.append('(').append(((TextView) v).getText()).append(")?");
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(sb.toString())
                .setPositiveButton(R.string.btn_ok, new DeleteConfirmListener(this, position))
                .setNegativeButton(R.string.btn_cancel, activity.dialogNegativeListener).create();
        dlg.show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
