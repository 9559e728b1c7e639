/*
 * Wraps Android's LengthFilter and tells a callback whether an edit was rejected outright because
 * the field is full. The filtered result is returned unchanged, so the length limit applies
 * exactly as in LengthFilter.
 */
package com.telbelia.mpos.ui.helper;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

public class MaxLengthInputFilter implements InputFilter {

    private final LengthFilter lengthFilter;
    private final MaxLengthCallback validator;
    private final EditText editText;
    private final int maxLength;

    public MaxLengthInputFilter(MaxLengthCallback validator, EditText editText, int maxLength) {
        this.validator = validator;
        this.editText = editText;
        this.maxLength = maxLength;
        this.lengthFilter = new LengthFilter(maxLength);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // LengthFilter returns null to accept the edit, an empty string when there is no room, or
        // a shortened source when only part fits.
        CharSequence filtered = lengthFilter.filter(source, start, end, dest, dstart, dend);

        // Only a fully rejected edit shows the error: with maxLength 5 and "abcd" in the field,
        // pasting "xyz" keeps "x" and resets the error, while typing into "abcde" yields "" and
        // shows it.
        if (filtered != null && filtered.length() == 0) {
            validator.showMaxLengthError(editText, maxLength);
        } else {
            validator.resetError(editText);
        }

        return filtered;
    }

    public interface MaxLengthCallback {

        void showMaxLengthError(EditText editText, int maxLength);

        void resetError(EditText editText);
    }
}
