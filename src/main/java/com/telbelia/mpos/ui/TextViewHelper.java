/*
 * Replaces a TextView's text only when it differs. For an EditText it then restores the old
 * selection start, capped at the new text length.
 */
package com.telbelia.mpos.ui;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

public class TextViewHelper {

    public static void setTextPreservingSelection(TextView textView, CharSequence text) {
        // Equal text is left untouched, so the cursor does not move; TextUtils.equals also treats
        // two nulls as equal.
        if (!TextUtils.equals(textView.getText(), text)) {
            int sel = textView.getSelectionStart();
            textView.setText(text);
            if (textView instanceof EditText) {
                ((EditText) textView).setSelection(Math.min(sel, textView.length()));
            }
        }
    }
}
