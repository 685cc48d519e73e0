/*
 * Capture button handler. When the activity has options, it shows a multi-choice dialog of those
 * options with their checked flags, wired to the activity's toggle, OK and Cancel listeners.
 */
package cn.fensadex.browser;

import android.app.AlertDialog;
import android.view.View;

class ChoiceClickListener implements View.OnClickListener {
    final CameraActivity activity;

    ChoiceClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.options != null && activity.options.length > 0) {
            AlertDialog dlg = new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMultiChoiceItems(activity.options, activity.optionChecked, activity.multiChoiceListener)
                    .setPositiveButton(R.string.btn_ok, activity.dialogPositiveListener)
                    .setNegativeButton(R.string.btn_cancel, activity.dialogNegativeListener).create();
            dlg.show();
        } else {
            // With null or empty options it captures at once without a dialog.
            activity.capture();
        }
    }
}
