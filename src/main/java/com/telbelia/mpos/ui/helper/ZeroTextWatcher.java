/*
 * Extends the empty-input check with a rule against the exact text "0". The empty error takes
 * precedence, and the OK button still follows emptiness alone.
 */
package com.telbelia.mpos.ui.helper;

import android.text.Editable;

import com.telbelia.mpos.ui.preference.EditTextPreference;

public class ZeroTextWatcher extends EmptyTextWatcher {

    public ZeroTextWatcher(EditTextPreference setting) {
        super(setting);
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);

        // Returns early so that the empty error just set by the superclass is not cleared to null
        // below.
        if (preference.getEditText().getError() != null) {
            return;
        }

        // Exact match only, so "00" or " 0" is not flagged.
        boolean isZero = "0".equals(s.toString());
        preference.getEditText().setError(isZero ? "Cannot be zero" : null);
    }
}
