package com.telbelia.mpos.helpers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.telbelia.mpos.ui.preference.EditTextPreference;

/**
 * Allows creation of rules and validations logic for EditTextPreferences.
 */
public abstract class PreferenceInputValidator implements TextWatcher {

    protected final EditTextPreference preference;
    protected final EditText editText;

    /**
     * Registers itself on the preference's EditText, so every edit re-runs validate without any
     * further wiring.
     */
    public PreferenceInputValidator(EditTextPreference preference) {
        this.preference = preference;
        editText = preference.getEditText();
        editText.addTextChangedListener(this);
    }

    /**
     * Override this method to provide rules and validations for the text input in this preference.
     *
     * @param value The current value
     * @throws InvalidException If the value is considered invalid by the rules
     */
    public abstract void validate(CharSequence value) throws InvalidException;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Starts false so that an InvalidException leaves the positive button disabled.
        boolean isEnabled = false;
        try {
            validate(editText.getText());
            editText.setError(null);
            isEnabled = true;
        } catch (InvalidException e) {
            editText.setError(e.getMessage());
        } finally {
            // Runs in finally so the button follows the outcome whether validate passed or threw.
            // Nothing changes when the dialog is not an AlertDialog or has no such button.
            if (preference.getDialog() instanceof AlertDialog) {
                Button button = ((AlertDialog) preference.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setEnabled(isEnabled);
                }
            }
        }
    }

    /**
     * Its message is shown as the EditText's error text.
     */
    public static class InvalidException extends Exception {

        public InvalidException(String msg) {
            super(msg);
        }
    }
}
