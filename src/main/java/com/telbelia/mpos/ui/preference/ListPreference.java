package com.telbelia.mpos.ui.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.Preference;

import com.telbelia.mpos.AppResources.Styleables;
import com.telbelia.mpos.ui.dialog.DialogPreference;

import securetrading.mpos.trust.R;

/**
 * entries (display text) and entryValues (stored values) are parallel arrays; value should be one
 * of entryValues. summaryFormat, when set, is a format string applied to the current entry.
 */
public class ListPreference extends DialogPreference {

    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private String value;
    private boolean valueSet;
    private String summaryFormat;

    private int clickedIndex;

    public ListPreference(Context context) {
        this(context, null);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
                android.R.attr.dialogPreferenceStyle));
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs,
                Styleables.ListPreference, defStyleAttr, defStyleRes);
        entries = TypedArrayUtils.getTextArray(a, R.styleable.ListPreference_entries, R.styleable.ListPreference_android_entries);
        entryValues = TypedArrayUtils.getTextArray(a, R.styleable.ListPreference_entryValues, R.styleable.ListPreference_android_entryValues);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, Styleables.Preference, defStyleAttr, defStyleRes);
        summaryFormat = TypedArrayUtils.getString(a, R.styleable.Preference_summary, R.styleable.Preference_android_summary);
        a.recycle();
    }

    private int getValueIndex() {
        return findIndexOfValue(value);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            // Restoring goes through setValue, so it takes the same store and notify path as a
            // user pick.
            setValue(myState.value);
        }
        super.onRestoreInstanceState(Preference.BaseSavedState.EMPTY_STATE);
    }

    @Override
    protected void onPrepareDialogBuilder(androidx.appcompat.app.AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Both arrays must be set before the dialog is built.
        if (entries == null || entryValues == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        // Seeded with the current value's index, or -1 when value is not among entryValues;
        // onDialogClosed stores nothing while it is -1.
        clickedIndex = getValueIndex();
        builder.setSingleChoiceItems(entries, clickedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Recorded before the positive click is simulated, so the index is in place when
                // the dialog closes.
                ListPreference.this.clickedIndex = which;

                /*
                 * Clicking on an item simulates the positive button
                 * click, and dismisses the dialog.
                 */
                ListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });

        /*
         * The typical interaction for list-based dialogs is to have
         * click-on-an-item dismiss the dialog instead of the user having to
         * press 'Ok'.
         */
        builder.setPositiveButton(null, null);
    }

    @Override
    public void setSummary(CharSequence summary) {
        // Keeps summaryFormat in step with the summary: null clears it and any other text replaces
        // it, so getSummary() then formats with that text.
        super.setSummary(summary);
        if (summary == null && summaryFormat != null) {
            summaryFormat = null;
        } else if (summary != null && !summary.equals(summaryFormat)) {
            summaryFormat = summary.toString();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
    }

    /**
     * Sets the human-readable entries to be shown in the list. This will be
     * shown in subsequent dialogs.
     * <p>
     * Each entry must have a corresponding index in
     * {@link #setEntryValues(CharSequence[])}.
     *
     * @param entries The entries.
     * @see #setEntryValues(CharSequence[])
     */
    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
    }

    /**
     * @see #setEntries(CharSequence[])
     * @param entryValues The entry values.
     */
    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
    }

    /** @return The entries set in
     * {@link #setEntries(CharSequence[])}. */
    public CharSequence[] getEntries() {
        return entries;
    }

    /**
     * Sets the value of the key. This should be one of the entry values.
     *
     * @param value The value to set for the key.
     */
    public void setValue(String value) {
        // Always persist/notify the first time.
        final boolean changed = !TextUtils.equals(this.value, value);
        // The first call always stores and passes the value to persistString(), even when it equals the
        // initial null; notifyChanged() runs only on a real change. E.g. a first setValue(null) stores it but
        // skips notifyChanged().
        if (changed || !valueSet) {
            this.value = value;
            valueSet = true;
            persistString(value);
            if (changed) {
                notifyChanged();
            }
        }
    }

    /**
     * Sets the value to the given index from the entry values.
     *
     * @param index The index of the value to set.
     */
    public void setValueIndex(int index) {
        // The index must be inside entryValues; with no values set, the call does nothing.
        if (entryValues != null) {
            setValue(entryValues[index].toString());
        }
    }

    /**
     * Returns the value of the key. This should be one of the entry values.
     *
     * @return The value of the key.
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the entry corresponding to the current value.
     *
     * @return The entry corresponding to the current value, or null.
     */
    public CharSequence getEntry() {
        int index = getValueIndex();
        // The index found in entryValues is used on entries, so both arrays must be the same
        // length.
        return index >= 0 && entries != null ? entries[index] : null;
    }

    /**
     * Returns the index of the given value (in the entry values array).
     *
     * @param value The value whose index should be returned.
     * @return The index of the value, or -1 if not found.
     */
    public int findIndexOfValue(String value) {
        if (value != null && entryValues != null) {
            // Scans from the end, so when values repeat the last matching index is returned.
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (entryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Nothing is stored unless an item index is known and callChangeListener() accepts its value.
        if (positiveResult && clickedIndex >= 0 && entryValues != null) {
            String value = entryValues[clickedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    /* Formats the summary with the entry of the current value. */
    @Override
    public CharSequence getSummary() {
        CharSequence entry = getEntry();

        if (summaryFormat == null) {
            return super.getSummary();
        }

        // E.g. summaryFormat "Device: %s" with entry "Reader" gives "Device: Reader"; a missing
        // entry formats as "".
        return String.format(summaryFormat, entry == null ? "" : entry);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        final SavedState myState = new SavedState(superState);
        // Only value is saved; entries and entryValues are not.
        myState.value = getValue();
        return myState;
    }

    private static class SavedState implements Parcelable {
        public static final SavedState EMPTY_STATE = new SavedState() {
            // Singleton
        };

        Parcelable superState = null;
        String value;

        SavedState() {
        }

        public SavedState(Parcel source) {
            Parcelable superState = source.readParcelable(ListPreference.class.getClassLoader());
            this.superState = superState != null ? superState : EMPTY_STATE;
            value = source.readString();
        }

        /**
         * EMPTY_STATE is turned back into null so the superclass never receives the placeholder.
         */
        public SavedState(Parcelable superState) {
            this.superState = superState == EMPTY_STATE ? null : superState;
        }

        public Parcelable getSuperState() {
            return superState;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The write order must match the parcel constructor: super state, then value.
            out.writeParcelable(superState, flags);
            out.writeString(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
