/*
 * Persists a list preference's selection as an int instead of a string, and converts the stored
 * int back to text when the preference is read.
 */
package com.telbelia.mpos.settings.cards;

import android.content.Context;
import android.util.AttributeSet;

import com.telbelia.mpos.ui.preference.ListPreference;

public class IntListPreference extends ListPreference {

    public IntListPreference(Context context) {
        super(context);
    }

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(final String value) {
        //now we deal with the whole int value
        if (value == null) return false;
        // Integer.valueOf throws NumberFormatException for non-numeric text, so every entry value
        // must be a decimal integer.
        boolean changed = persistInt(Integer.valueOf(value));
        if (changed) setSummary(getEntry());
        return changed;
    }

    /**
     * Returns the caller's default when the key is absent, rather than the 0 that
     * getPersistedInt(0) would give.
     */
    @Override
    protected String getPersistedString(final String value) {
        //the value can be missing
        return getSharedPreferences().contains(getKey()) ? String.valueOf(getPersistedInt(0)) : value;
    }

}
