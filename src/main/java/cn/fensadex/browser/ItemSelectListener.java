/*
 * Row click handler that moves each ListItem among three states kept in type. State 0 is hidden:
 * transparent row, overlay GONE. State 1 is shown: white row, visible overlay. State 2 is
 * selected: light-gray row, held in activity.selectedItem. Selecting is only possible while
 * activity.busy, which PhotoCallback sets after a capture; otherwise clicks only toggle between
 * hidden and shown. selectedView remembers the last clicked row, so a repeat click on it follows a
 * different cycle than a first click.
 */
package cn.fensadex.browser;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

class ItemSelectListener implements AdapterView.OnItemClickListener {
    final CameraActivity activity;

    ItemSelectListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // A null row view, which ScrollToLastTask passes when the last row is off screen, is
        // ignored.
        if (view == null) {
            return;
        }
        ListItem item = (ListItem) activity.itemAdapter.getItem(position);
        if (activity.selectedView != view) {
            // The old selection goes back to shown, and loses its cursor if it is text, before
            // selectedView moves to the new row.
            if (activity.selectedItem != null && activity.selectedItem.type == 2) {
                activity.selectedView.setBackgroundColor(Color.WHITE);
                activity.selectedItem.type = 1;
                if (activity.selectedItem.view instanceof EditText) {
                    ((EditText) activity.selectedItem.view).setCursorVisible(false);
                }
            }
            activity.selectedView = view;
            if (activity.busy) {
                item.view.setVisibility(View.VISIBLE);
                activity.selectedView.setBackgroundColor(Color.LTGRAY);
                item.type = 2;
                activity.selectedItem = item;
                // An ImageView not yet on matrix scaling gets a matrix that fits the target size
                // into its measured size. This is the same fit AddItemListener gives new images.
                if (item.view instanceof ImageView && ((ImageView) item.view).getScaleType() != ScaleType.MATRIX) {
                    Matrix m = new Matrix();
                    float vw = item.view.getMeasuredWidth();
                    float vh = item.view.getMeasuredHeight();
                    m.setRectToRect(new RectF(0, 0, activity.targetWidth, activity.targetHeight),
                            new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
                    ((ImageView) item.view).setImageMatrix(m);
                    ((ImageView) item.view).setScaleType(ScaleType.MATRIX);
                }
            } else {
                // When not busy, a newly clicked row toggles: hidden becomes shown, and anything
                // else becomes hidden.
                if (item.type == 0) {
                    activity.selectedView.setBackgroundColor(Color.WHITE);
                    item.type = 1;
                    item.view.setVisibility(View.VISIBLE);
                    activity.selectedItem = null;
                } else {
                    activity.selectedView.setBackgroundColor(Color.TRANSPARENT);
                    item.type = 0;
                    item.view.setVisibility(View.GONE);
                    activity.selectedItem = null;
                }
            }
        } else {
            // Repeat clicks on the same row cycle its state. For example, a shown row while busy
            // becomes selected, then hidden, then shown again. Without busy it only alternates
            // between shown and hidden.
            if (item.type == 0) {
                if (item.view instanceof EditText) {
                    ((EditText) item.view).setCursorVisible(false);
                }
                item.type = 1;
                item.view.setVisibility(View.VISIBLE);
                activity.selectedView.setBackgroundColor(Color.WHITE);
                activity.selectedItem = null;
            } else if (item.type != 2 && activity.busy) {
                activity.selectedItem = item;
                activity.selectedItem.type = 2;
                activity.selectedView.setBackgroundColor(Color.LTGRAY);
            } else {
                item.type = 0;
                item.view.setVisibility(View.GONE);
                activity.selectedView.setBackgroundColor(Color.TRANSPARENT);
                activity.selectedItem = null;
            }
        }
    }
}
