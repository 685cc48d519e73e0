/*
 * Turns a tapped thumbnail into a new overlay item. It loads the bitmap for the tapped view's
 * PageInfo and builds one of two views. A page with bounds becomes a centered, editable text field
 * that uses the bitmap as its background. Any other page becomes a full-frame ImageView, scaled
 * from the target size to the frame. The handler then drops any current selection and appends the
 * item to both the adapter and the frame layout. Ten milliseconds later ScrollToLastTask clicks
 * the new last row. SpanTextWatcher refits the field's text size as it changes.
 */
package cn.fensadex.browser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

class AddItemListener implements View.OnClickListener {
    private Handler handler;
    private TextWatcher textWatcher;
    private Runnable scrollToLastTask;
    final CameraActivity activity;

    AddItemListener(CameraActivity activity) {
        this.activity = activity;
        this.handler = new Handler();
        this.textWatcher = new SpanTextWatcher(this);
        this.scrollToLastTask = new ScrollToLastTask(this);
    }

    @Override
    public void onClick(View v) {
        // The tapped view's tag must be a PageInfo; the thumbnail views carry it so this handler
        // can find the image URL and title.
        PageInfo pi = (PageInfo) v.getTag();
        Bitmap b;
        try {
            // Any load failure returns at once, so a bad URL adds nothing and leaves the current
            // selection untouched.
            b = AndroidApp.loadBitmap(activity.basePath + pi.largeUrl, activity);
        } catch (Exception e) {
            return;
        }
        // Measured sizes are only set after layout; before the frame is laid out they are 0 and
        // the item would be placed at the origin.
        float vw = activity.framesLayout.getMeasuredWidth();
        float vh = activity.framesLayout.getMeasuredHeight();
        ListItem item;

        if (pi.bounds != null) {
            EditText et = new EditText(activity);
            et.addTextChangedListener(textWatcher);
            et.setTag(pi);
            et.setBackgroundDrawable(new BitmapDrawable(b));
            et.setGravity(Gravity.CENTER);
            int w = (int) activity.dpToPx(160);
            int h = (int) activity.dpToPx(52);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.LEFT);

            // Centers the field in the frame, e.g. a 1080-wide frame and a 480-pixel field give a
            // left margin of 540 - 240 = 300.
            lp.setMargins((int) (vw / 2) - w / 2, (int) (vh / 2) - h / 2, 0, 0);
            item = new ListItem(activity, pi.title, et);
            item.view.setLayoutParams(lp);
            et.setText(pi.title);
            activity.fitTextSize(et, w, h);
        } else {
            ImageView iv = new ImageView(activity);

            // Replaces the activity's shared currentMatrix. For example, a 640x480 target in a
            // 1080x1920 frame scales by min(1.6875, 4) = 1.6875, giving a height of 810 and a
            // vertical offset of (1920 - 810) / 2 = 555.
            activity.currentMatrix = new Matrix();
            activity.currentMatrix.setRectToRect(new RectF(0, 0, activity.targetWidth, activity.targetHeight),
                    new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
            iv.setImageMatrix(activity.currentMatrix);
            iv.setScaleType(ScaleType.MATRIX);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            iv.setImageBitmap(b);
            item = new ListItem(activity, pi.title, iv);
            item.view.setLayoutParams(lp);
        }
        item.highlighted = true;
        // An item in state 2 (selected) goes back to state 1 with a white row, and a text item
        // also loses its cursor, so at most one item stays selected.
        if (activity.selectedItem != null && activity.selectedItem.type == 2) {
            activity.selectedView.setBackgroundColor(Color.WHITE);
            activity.selectedItem.type = 1;
            if (activity.selectedItem.view instanceof EditText) {
                ((EditText) activity.selectedItem.view).setCursorVisible(false);
            }
        }
        // Clears the selection before the delayed click so that click treats the new row as a
        // fresh selection.
        activity.selectedView = null;
        activity.selectedItem = null;
        activity.itemAdapter.add(item);
        activity.itemAdapter.notifyDataSetChanged();
        activity.itemList.setVisibility(View.VISIBLE);
        // The delay lets the list lay out the new row before ScrollToLastTask looks up its child
        // view.
        handler.postDelayed(scrollToLastTask, 10);
        activity.framesLayout.addView(item.view);
        activity.thumbnailScroll.setVisibility(View.GONE);
    }
}
