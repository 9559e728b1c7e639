package com.telbelia.mpos.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.widget.Button;

/**
 * Progress dialog that does not support being closed if back is pressed
 */
public class MessageDialog extends androidx.appcompat.app.AppCompatDialogFragment {

    /**
     * These mirror what is shown, so the onSaveInstanceState(Bundle) override can save them and buildDialog can
     * restore them.
     */
    private CharSequence title;
    private CharSequence message;
    private int buttonVisibility;

    /**
     * Create default progress dialog with given title and message
     *
     * @param title   the title for the progress dialog
     * @param message the message for the progress dialog
     */
    public static MessageDialog create(CharSequence title, CharSequence message) {
        // Icon id 0 is passed.
        return createIndeterminate(title, message, 0);
    }

    /**
     * Create default indeterminate progress dialog with given title and message
     *
     * @param title             the title for the progress dialog
     * @param message           the message for the progress dialog
     * @param indeterminateIcon icon resource id for the dialog
     */
    public static MessageDialog createIndeterminate(CharSequence title, CharSequence message, int indeterminateIcon) {
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putCharSequence("title", title);
        arguments.putCharSequence("message", message);
        // No "button" key is stored, so buildDialog adds no negative button to these dialogs.
        arguments.putBoolean("indeterminate", true);
        arguments.putInt("iconId", indeterminateIcon);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Create default progress dialog with given title and message
     *
     * @param title                 the title for the progress dialog
     * @param message               the message for the progress dialog
     * @param button                the message for the button
     * @param buttonOnClick         the callback id delivered when the button is clicked
     * @param dismissOnButtonAction whether the dialog dismisses on button event
     */
    public static MessageDialog createWithButton(CharSequence title, CharSequence message, CharSequence button, int buttonOnClick,
                                                 boolean dismissOnButtonAction) {
        MessageDialog dialog = new MessageDialog();
        Bundle arguments = new Bundle();
        arguments.putCharSequence("title", title);
        arguments.putCharSequence("message", message);
        arguments.putBoolean("indeterminate", false);
        arguments.putCharSequence("button", button);
        arguments.putInt("button_on_click", buttonOnClick);
        arguments.putBoolean("dismiss_on_on_button_click", dismissOnButtonAction);
        dialog.setArguments(arguments);
        return dialog;
    }

    private Button getNegativeButton() {
        androidx.appcompat.app.AlertDialog alertDialog = (androidx.appcompat.app.AlertDialog) getDialog();
        // Null when no dialog exists yet, so callers must check.
        return alertDialog != null ? alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE) : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        final androidx.appcompat.app.AppCompatDialog dialog = (androidx.appcompat.app.AppCompatDialog) getDialog();
        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes the back key so back cannot close the dialog. All
                    // other keys pass through.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }

    /**
     * Stored as well as applied, so the value survives a state save and is reapplied in onStart.
     */
    public void setTitle(String title) {
        this.title = title;
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The button may not have existed when setButtonVisibility ran, so the stored visibility
        // is applied again here.
        Button button = getNegativeButton();
        if (button != null) {
            button.setVisibility(buttonVisibility);
        }

        // This cast relies on buildDialog returning a ProgressDialog.
        ProgressDialog dialog = (ProgressDialog) getDialog();
        dialog.setTitle(title);
        dialog.setMessage(message);
    }

    public void setMessage(String message) {
        this.message = message;
        if (getDialog() != null) {
            ((androidx.appcompat.app.AlertDialog) getDialog()).setMessage(message);
        }
    }

    public void setButtonVisibility(int buttonVisibility) {
        this.buttonVisibility = buttonVisibility;
        Button button = getNegativeButton();
        if (button != null) {
            button.setVisibility(buttonVisibility);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putCharSequence("message", message);
        outState.putCharSequence("title", title);
        outState.putInt("button_visibility", buttonVisibility);
        super.onSaveInstanceState(outState);
    }

    public ProgressDialog buildDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // Saved state overrides only title, message and visibility. Icon, indeterminate and button
        // are always read from the arguments.
        Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();
        title = arguments.getCharSequence("title");
        message = arguments.getCharSequence("message");
        // Defaults to VISIBLE because the factories never put "button_visibility".
        buttonVisibility = arguments.getInt("button_visibility", Button.VISIBLE);

        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // set cancelable to false so that back button is disabled even if setOnKeyListener is not called
        progressDialog.setCancelable(false);
        // disable touching outside the dialog
        progressDialog.setCanceledOnTouchOutside(false);
        // Dialogs from createWithButton or Builder store no "iconId", so this reads 0.
        progressDialog.setIcon(getArguments().getInt("iconId"));
        progressDialog.setIndeterminate(getArguments().getBoolean("indeterminate"));
        // The negative button exists only when the dialog was created with a "button" text.
        if (getArguments().containsKey("button")) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getArguments().getCharSequence("button"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Delivers only the callback id.
                            int callbackId = getArguments().getInt("button_on_click");
                            ((ResultCallback) getActivity()).deliverResult(callbackId);
                        }
                    });
        }

        return progressDialog;
    }

    /**
     * Sets only title and message, so the dialog reads indeterminate as false and has no button.
     */
    public static class Builder implements DialogBuilder {

        private final Bundle arguments;

        public Builder() {
            this(new Bundle());
        }

        private Builder(Bundle arguments) {
            this.arguments = arguments;
        }

        public Builder setTitle(CharSequence title) {
            arguments.putCharSequence("title", title);
            return this;
        }

        public MessageDialog create() {
            MessageDialog dialog = new MessageDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public androidx.appcompat.app.AppCompatDialogFragment build() {
            return create();
        }

        public Builder setMessage(CharSequence message) {
            arguments.putCharSequence("message", message);
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(arguments);
        }

        public static final Creator<Builder> CREATOR = new Creator<Builder>() {
            @Override
            public Builder createFromParcel(Parcel in) {
                // The creator's class loader is passed so the bundle contents can be resolved on
                // read.
                return new Builder(in.readBundle(getClass().getClassLoader()));
            }

            @Override
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };
    }
}
