/*
 * TextWatcher shared by AddItemListener's text fields that refits the text size after each edit.
 * Only the two-argument size fit through the activity does real work; the other hooks are empty.
 */
package cn.fensadex.browser;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class SpanTextWatcher implements TextWatcher {
    final AddItemListener owner;

    SpanTextWatcher(AddItemListener owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
/* fit the text to the field's height */
        EditText[] ets = text.getSpans(0, text.length(), EditText.class);
        // It acts only when exactly one EditText span is found. It passes width 0 and the field's
        // measured height.
        if (ets.length == 1) {
            owner.activity.fitTextSize(ets[0], 0, ets[0].getMeasuredHeight());
        }
    }
}
