/*
 * Multi-choice dialog listener with an empty onClick body, so checking or unchecking an item
 * triggers nothing here.
 */
package cn.fensadex.browser;

import android.content.DialogInterface;

class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    final CameraActivity activity;

    MultiChoiceListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

    }
}
