/*
 * Plain holder for one entry shown by ListItemAdapter: its text, an attached view, a highlight
 * flag, and a type that selects the background, defaulting to 1 (white).
 */
package cn.fensadex.browser;

import android.view.View;

class ListItem {

    final CameraActivity activity;

    public String text;
    public View view;
    public int type;
    public boolean highlighted;


    public ListItem(CameraActivity activity, String text, View view) {
        this.activity = activity;
        this.text = text;
        this.view = view;
        type = 1;
        highlighted = false;
    }
}
