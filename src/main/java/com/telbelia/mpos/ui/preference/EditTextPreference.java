/*
 * Preference that edits one string through a dialog. A single EditText is built once in the
 * constructor and, each time the dialog view is bound, is filled with the stored value and moved
 * into the dialog's edittext_container. A positive close passes the typed text through
 * callChangeListener() into setValue(), which persists it and notifies dependents when the
 * empty/non-empty state flips. The nested SavedState keeps the unconfirmed text and cursor
 * position across instance-state saves.
 */
package com.telbelia.mpos.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.Preference;

import com.telbelia.mpos.ui.dialog.DialogPreference;

import securetrading.mpos.trust.R;

public class EditTextPreference extends DialogPreference {
    private String value;
    private EditText editText;

    public EditTextPreference(Context context) {
        this(context, null);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs,
                TypedArrayUtils.getAttr(context, R.attr.editTextPreferenceStyle, R.attr.editTextPreferenceStyle));
    }

    public EditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * The EditText is built from the same attrs as the preference, so attributes such as a hint
     * declared on the preference element are applied to the box.
     */
    public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Create a master EditText for use later on.
        editText = new EditText(context, attrs);
        editText.setId(android.R.id.edit);
        editText.setEnabled(true);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a string, which matches the String cast in
        // onSetInitialValue().
        return a.getString(index);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Text and selection are restored only from a SavedState made by onSaveInstanceState();
        // any other parcel falls back to the empty base state.
        if (state instanceof SavedState) {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());

            getEditText().setText(myState.text);
            // Clamps the cursor to the restored text's length so setSelection() stays in range;
            // e.g. a saved selection of 12 with a 5-character text becomes 5.
            getEditText().setSelection(Math.min(myState.selection, myState.text.length()));
            return;
        }
        super.onRestoreInstanceState(Preference.BaseSavedState.EMPTY_STATE);
    }

    /**
     * The box is added only when the bound view has an R.id.edittext_container; without one it is
     * simply not shown.
     */
    protected void attachEditText(View view, EditText editText) {
        // add EditText to given view (which is some immediate parent).
        ViewGroup container = view.findViewById(R.id.edittext_container);
        if (container != null) {
            container.addView(editText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Saves the text to the {@link android.content.SharedPreferences}.
     *
     * @param value The text to save
     */
    public void setValue(String value) {
        // shouldDisableDependents() is evaluated before and after the change so notifyDependencyChange() runs only when its result flips,
        // e.g. value going from "" to "x" when super.shouldDisableDependents() is false.
        boolean wasBlocking = shouldDisableDependents();
        this.value = value;
        persistString(value);
        boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the persisted string is read, with the current value field (null before any
        // set) as the fallback; otherwise the default from onGetDefaultValue() is used.
        setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
    }

    @Override
    protected void bindDialogView(View view) {
        super.bindDialogView(view);

        // The same EditText instance is reused for every dialog. It must leave the parent from an
        // earlier dialog before being attached again, because adding a view that already has a
        // parent throws IllegalStateException.
        EditText editText = this.editText;
        editText.setText(getValue());

        ViewParent oldParent = editText.getParent();
        if (oldParent != view) {
            if (oldParent != null) {
                ((ViewGroup) oldParent).removeView(editText);
            }
            attachEditText(view, editText);
        }
    }

    @Override
    protected boolean needInputMethod() {
        // We want the input method to show, if possible, when dialog is displayed
        return true;
    }

    /**
     * Returns the {@link android.widget.EditText} widget that will
     * be shown in the dialog.
     *
     * @return The {@link android.widget.EditText} widget that will be shown in the dialog.
     */
    public EditText getEditText() {
        return editText;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // The typed text is stored only on a positive close and only if callChangeListener() accepts it.
        if (positiveResult) {
            String value = editText.getText().toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    public boolean shouldDisableDependents() {
        // Dependents are disabled while the value is null or empty, or whenever the base class
        // asks for it.
        return TextUtils.isEmpty(this.value) || super.shouldDisableDependents();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The live EditText contents and cursor are saved rather than the stored value, so typing
        // that was not yet confirmed survives recreation.
        final Parcelable superState = super.onSaveInstanceState();

        final SavedState myState = new SavedState(superState);
        myState.text = getEditText().getText().toString();
        myState.selection = getEditText().getSelectionStart();
        return myState;
    }

    /**
     * The parcel layout is superState, then text, then selection, and the Parcel constructor reads
     * them back in that order, so both sides must change together.
     */
    private static class SavedState implements Parcelable {
        public static final SavedState EMPTY_STATE = new SavedState() {
            // Singleton
        };

        Parcelable superState = null;
        String text;
        public int selection;

        SavedState() {
        }

        public SavedState(Parcel source) {
            Parcelable superState = source.readParcelable(EditTextPreference.class.getClassLoader());
            // A null super state read from a parcel becomes EMPTY_STATE, and the Parcelable
            // constructor maps EMPTY_STATE back to null.
            this.superState = superState != null ? superState : EMPTY_STATE;
            text = source.readString();
            selection = source.readInt();
        }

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
            out.writeParcelable(superState, flags);
            out.writeString(text);
            out.writeInt(selection);
        }

        /**
         * CREATOR is the static field Android uses to rebuild SavedState instances from a Parcel.
         */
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
