/*
 * Watches an EditText's text, keeping the starting value and the latest value so isChanged can
 * compare them, and logs once on the first edit.
 */
package com.telbelia.mpos.wizard;

import android.text.Editable;
import android.text.TextWatcher;

import com.telbelia.sdk.mpos.util.Log2;

public class ChangeTrackingWatcher implements TextWatcher {

    private static final String logTag = Log2.shortTagOf(ChangeTrackingWatcher.class);

    private final String label;
    private final String originalValue;

    private String currentValue;

    /**
     * Only gates the one-time log message; isChanged ignores it.
     */
    private boolean changed;

    public ChangeTrackingWatcher(String startValue, String label) {
        this.label = label;
        this.originalValue = startValue;
        this.currentValue = startValue;
    }

    public boolean isChanged() {
        // Compares contents, not edit count: typing and then restoring the start text gives false.
        // A null start value makes this throw NullPointerException.
        return !originalValue.equals(currentValue);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!changed) {
            Log2.verbose(logTag, "EditText '" + label + "' changed its value");
            changed = true;
        }

        currentValue = s.toString();
    }
}
