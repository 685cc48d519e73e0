/*
 * Handles the three category tabs. Clicking a new tab shows that category's thumbnails and marks
 * its icon with the "_q" drawable while resetting the other two. Clicking the same tab again only
 * toggles the thumbnail strip.
 */
package cn.fensadex.browser;

import android.view.View;
import android.widget.ImageView;

class ToolTabListener implements View.OnClickListener {
    final CameraActivity activity;
    final ImageView personsIcon;
    final ImageView toolsIcon;
    final ImageView othersIcon;
    private int lastId;

    ToolTabListener(CameraActivity activity, ImageView p, ImageView t, ImageView c) {
        this.activity = activity;
        this.personsIcon = p;
        this.toolsIcon = t;
        this.othersIcon = c;
        // -1 matches no view id, so the first click always loads thumbnails.
        lastId = -1;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // For example, tapping tools twice hides the strip loaded by the first tap, and a third
        // tap shows it again.
        if (vid == lastId) {
            if (activity.thumbnailScroll.getVisibility() != View.GONE) {
                activity.thumbnailScroll.setVisibility(View.GONE);
            } else {
                activity.thumbnailScroll.setVisibility(View.VISIBLE);
            }
        } else if (vid == R.id.persons) {
            activity.showThumbnails(activity.persons);
            personsIcon.setImageResource(R.drawable.persons_q);
            toolsIcon.setImageResource(R.drawable.tools);
            othersIcon.setImageResource(R.drawable.others);
        } else if (vid == R.id.tools) {
            activity.showThumbnails(activity.tools);
            toolsIcon.setImageResource(R.drawable.tools_q);
            personsIcon.setImageResource(R.drawable.persons);
            othersIcon.setImageResource(R.drawable.others);
        } else if (vid == R.id.others) {
            activity.showThumbnails(activity.others);
            othersIcon.setImageResource(R.drawable.others_q);
            personsIcon.setImageResource(R.drawable.persons);
            toolsIcon.setImageResource(R.drawable.tools);
        }
        // Any clicked id is remembered, even one matching no tab.
        lastId = vid;
    }
}
