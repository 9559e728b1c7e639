/*
 * Marks the preference's edit text with an error and disables the dialog's positive button
 * whenever the trimmed input is empty. The constructor registers the watcher itself, so creating
 * an instance is enough to attach it.
 */
package com.telbelia.mpos.ui.helper;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.util.StringUtils;

/**
 * TextWatcher setting error message on EditTextPreference if it is null or empty
 */
public class EmptyTextWatcher implements TextWatcher {

    protected final EditTextPreference preference;

    public EmptyTextWatcher(EditTextPreference setting) {
        this.preference = setting;
        // Each construction adds another listener, so building two watchers for one preference
        // runs both on every edit.
        preference.getEditText().addTextChangedListener(this);
    }

    private void updateOkButton(boolean inputIsEmpty) {
        // The dialog is null when it is not showing, and the button can be null before the dialog
        // is shown; either case skips the update. The cast throws for any dialog that is not an
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        if (dialog == null) {
            return;
        }

        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnPositive == null) {
            return;
        }

        btnPositive.setEnabled(!inputIsEmpty);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed first, so whitespace-only input such as "   " counts as empty.
        boolean emptyInput = StringUtils.isEmpty(s.toString().trim());

        preference.getEditText().setError(emptyInput ? "Cannot be null or empty" : null);

        updateOkButton(emptyInput);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
