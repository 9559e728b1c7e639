/*
 * Implements a preference that opens an AlertDialog on click, configured from DialogPreference
 * styled attributes, and reports whether the dialog closed with the positive button. Button clicks
 * record the pressed button in clickWhich. On dismissal, the dialog reference is cleared and
 * onDialogClosed is called with that result. Subclasses can supply content through dialogLayout,
 * adjust the builder in onPrepareDialogBuilder and request the soft keyboard through
 * needInputMethod. If the dialog is open when state is saved, its state goes into SavedState and
 * the dialog is shown again on restore.
 */
package com.telbelia.mpos.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.preference.Preference;

import com.telbelia.mpos.AppResources;

import securetrading.mpos.trust.R;

public abstract class DialogPreference extends Preference implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {

    private CharSequence dialogTitle;
    private CharSequence dialogMessage;
    private Drawable dialogIcon;
    private CharSequence positiveButtonText;
    private CharSequence negativeButtonText;
    /**
     * Stays 0 unless the dialogLayout attribute is set; 0 means a plain message dialog.
     */
    private int dialogLayoutResId;

    /**
     * Set by showDialog and cleared by onDismiss.
     */
    private AppCompatDialog dialog;
    /**
     * Kept as a field because createDialogView inflates with the builder's context.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * The last button pressed. It is reset to negative for each showing, so closing by back or
     * outside touch does not count as positive.
     */
    private int clickWhich;

    public DialogPreference(Context context) {
        this(context, null);
    }

    public DialogPreference(Context context, AttributeSet attrs) {
        // Defaults to the dialogPreferenceStyle theme attribute.
        this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public DialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // the app attributes of the DialogPreference styleable
        TypedArray attributes = context.obtainStyledAttributes(attrs, AppResources.Styleables.DialogPreference,
                defStyleAttr, defStyleRes);
        // Falls back to the title when the styleable gives no dialog title.
        dialogTitle = attributes.getString(R.styleable.DialogPreference_dialogTitle);
        if (dialogTitle == null) {
            dialogTitle = getTitle();
        }

        dialogMessage = attributes.getString(R.styleable.DialogPreference_dialogMessage);
        dialogIcon = attributes.getDrawable(R.styleable.DialogPreference_dialogIcon);
        positiveButtonText = attributes.getString(R.styleable.DialogPreference_positiveButtonText);
        negativeButtonText = attributes.getString(R.styleable.DialogPreference_negativeButtonText);
        // Passing the field as the default keeps 0 when the attribute is absent.
        dialogLayoutResId = attributes.getResourceId(R.styleable.DialogPreference_dialogLayout, dialogLayoutResId);

        // The TypedArray must be recycled once all values are read.
        attributes.recycle();
    }

    private void applySoftInputMode(final AppCompatDialog dialog) {
        Window w = dialog.getWindow();
        // Asks for the keyboard to be shown whenever the dialog window gains input focus.
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Subclasses return true to apply the always-visible keyboard mode before the dialog is shown.
     */
    protected boolean needInputMethod() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            // Re-opens the dialog only when it was showing at save time, passing its saved bundle.
            if (myState.isDialogShowing) {
                showDialog(myState.dialogState);
            }
            return;
        }

        // Didn't save state for us in onSaveInstanceState
        super.onRestoreInstanceState(Preference.BaseSavedState.EMPTY_STATE);
    }

    @Override
    protected void onClick() {
        // A second click while the dialog is visible is ignored.
        if (dialog != null && dialog.isShowing())
            return;
        showDialog(null);
    }

    protected void showDialog(Bundle state) {
        Context context = getContext();

        // Assumes negative until a button reports otherwise.
        clickWhich = DialogInterface.BUTTON_NEGATIVE;

        dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(dialogTitle)
                .setIcon(dialogIcon)
                .setPositiveButton(positiveButtonText, this)
                .setNegativeButton(negativeButtonText, this);

        // Must run after the builder exists, because createDialogView takes its inflater context
        // from it. With no layout, the message text is shown instead.
        View contentView = createDialogView();
        if (contentView != null) {
            bindDialogView(contentView);
            dialogBuilder.setView(contentView);
        } else {
            dialogBuilder.setMessage(dialogMessage);
        }

        // This hook runs after the content is set and before create, so subclasses can still
        // change buttons or the view.
        onPrepareDialogBuilder(dialogBuilder);

        if (dialog != null && dialog.isShowing()) {
            return;
        }

        // Create the dialog
        AppCompatDialog dialog = this.dialog = dialogBuilder.create();
        if (needInputMethod()) {
            applySoftInputMode(dialog);
        }
        dialog.setOnDismissListener(this);
        if (state != null) {
            // Restores the dialog's own view state before it is shown.
            dialog.onRestoreInstanceState(state);
        }

        dialog.show();
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {}

    public CharSequence getDialogMessage() {
        return dialogMessage;
    }

    protected View createDialogView() {
        // Returning null makes showDialog fall back to setMessage.
        if (dialogLayoutResId == 0) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(dialogBuilder.getContext());
        return inflater.inflate(dialogLayoutResId, null);
    }

    protected void bindDialogView(View view) {
        // A layout may include android.R.id.message, which shows the dialog message or is hidden
        // when the message is null or empty.
        View dialogMessageView = view.findViewById(android.R.id.message);

        if (dialogMessageView != null) {
            final CharSequence message = getDialogMessage();
            int newVisibility = View.GONE;

            if (!TextUtils.isEmpty(message)) {
                if (dialogMessageView instanceof TextView) {
                    ((TextView) dialogMessageView).setText(message);
                }

                newVisibility = View.VISIBLE;
            }

            // Visibility is changed only when it differs from the current value.
            if (dialogMessageView.getVisibility() != newVisibility) {
                dialogMessageView.setVisibility(newVisibility);
            }
        }
    }

    public AppCompatDialog getDialog() {
        return dialog;
    }

    /**
     * Hook for subclasses; the flag is true only when the positive button was the last one
     * clicked.
     */
    protected void onDialogClosed(boolean positiveResult) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only records the button; onDismiss, which runs after the click, reports the result.
        clickWhich = which;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog = null;
        onDialogClosed(clickWhich == DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // With no open dialog there is nothing extra to store, so the parent state is returned
        // unchanged.
        if (dialog == null || !dialog.isShowing()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.isDialogShowing = true;
        myState.dialogState = dialog.onSaveInstanceState();
        return myState;
    }

    private static class SavedState implements Parcelable {

        /**
         * Stands for an absent parent state: the Parcelable constructor turns it into null, and
         * the Parcel constructor turns a null read back into it.
         */
        public static final SavedState EMPTY_STATE = new SavedState() {};

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        Parcelable superState = null;
        boolean isDialogShowing;
        Bundle dialogState;

        SavedState() {
        }

        public SavedState(Parcel source) {
            Parcelable superState = source.readParcelable(DialogPreference.class.getClassLoader());
            this.superState = superState != null ? superState : EMPTY_STATE;
            // Fields are read in the order writeToParcel writes them: parent state, flag as 1 or
            // 0, then the dialog bundle.
            isDialogShowing = source.readInt() == 1;
            dialogState = source.readBundle(getClass().getClassLoader());
        }

        public SavedState(Parcelable superState) {
            this.superState = superState != EMPTY_STATE ? superState : null;
        }

        public Parcelable getSuperState() {
            return superState;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(superState, flags);
            dest.writeInt(isDialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }
    }
}
