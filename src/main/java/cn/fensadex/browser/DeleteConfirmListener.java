/*
 * OK handler of the delete dialog. It removes the row at the position captured when the dialog was
 * built. It refreshes the adapter only when removeItem reports a removal.
 */
package cn.fensadex.browser;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private final int position;
    final DeleteItemListener parent;

    DeleteConfirmListener(DeleteItemListener parent, int position) {
        this.parent = parent;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (parent.activity.removeItem(position, true)) {
            parent.activity.itemAdapter.notifyDataSetChanged();
        }
    }
}
