/*
 * Renders a list of ListItem objects as black-text TextViews. It creates a view on first use and
 * reuses recycled ones, choosing each row's background from the item's type.
 */
package cn.fensadex.browser;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class ListItemAdapter extends ArrayAdapter {

    final CameraActivity activity;

    public ListItemAdapter(CameraActivity activity, Context context, List objects) {
        super(context, 0, objects);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text;
        if (convertView == null) {
            // Padding and text colour are set only on creation; the background is set again below
            // on every call, so a reused view never keeps a previous row's colour.
            text = new TextView(activity, null, android.R.attr.textAppearanceMedium);
            text.setPadding(4, 4, 4, 4);
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(Color.WHITE);

        } else {
            text = (TextView) convertView;
        }

        ListItem item = (ListItem) getItem(position);
        // Type 0 is transparent, type 1 white, and any other value light grey.
        if (item.type == 0) {
            text.setBackgroundColor(Color.TRANSPARENT);
        } else if (item.type == 1) {
            text.setBackgroundColor(Color.WHITE);
        } else {
            text.setBackgroundColor(Color.LTGRAY);
        }

        text.setText(((ListItem) getItem(position)).text);
        return text;
    }
}
