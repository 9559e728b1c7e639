/*
 * Adds an editable text field to ActionDialog's AlertDialog. createDialog takes the parent's
 * builder, configures an EditText from argument keys, and restores its text from saved state. The
 * button, cancel and dismiss hooks force the soft keyboard hidden before the parent's handling
 * runs. The field is created in createDialog, so getText and onStart depend on that having run.
 */
package com.telbelia.mpos.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class TextInputDialog extends ActionDialog {

    /**
     * Created in createDialog and null before that.
     */
    private EditText input;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The soft keyboard is forced visible only once the input gains focus, and only while getDialog()
        // returns non-null.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && getDialog() != null) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    /**
     * Needs createDialog to have run, since input is assigned there.
     */
    public CharSequence getText() {
        return input.getText();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as a String under "value", which createDialog reads back instead of the builder's
        // value when the fragment is recreated.
        if (input != null) {
            outState.putString("value", input.getText().toString());
        }
    }

    @Override
    public androidx.appcompat.app.AppCompatDialog createDialog(Bundle savedInstanceState) {
        // The parent's title, message, buttons and cancel settings are kept; only the view is
        // added.
        androidx.appcompat.app.AlertDialog.Builder builder = createBuilder(savedInstanceState);
        input = new EditText(getActivity());
        input.setInputType(getArguments().getInt("inputType", InputType.TYPE_CLASS_TEXT));
        // A length filter is applied only when the length key exists, and setFilters replaces any
        // filters the EditText already had.
        if (getArguments().containsKey("maximumInputLength")) {
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getArguments().getInt("maximumInputLength"))});
        }
        input.setGravity(getArguments().getInt("inputAlign", Gravity.LEFT | Gravity.START));
        // A fresh dialog shows the builder's value; a recreated one shows the text saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            input.setText(getArguments().getCharSequence("value"));
        } else {
            input.setText(savedInstanceState.getString("value"));
        }

        // When the flag is set, the whole initial or restored text starts selected.
        if (getArguments().getBoolean("select_text")) {
            input.selectAll();
        }
        builder.setView(input);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((androidx.appcompat.app.AppCompatDialog) dialog).getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCancel(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((androidx.appcompat.app.AppCompatDialog) dialog).getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Hides the keyboard, then lets ActionDialog map the button to its action code and data.
        super.onClick(dialog, which);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ((androidx.appcompat.app.AppCompatDialog) dialog).getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onDismiss(dialog);
    }

    /**
     * Adds the input keys to the shared Bundle; build() and create() both return a
     * TextInputDialog.
     */
    public static class TextDialogBuilder extends MessageDialogBuilder {

        public TextDialogBuilder setInputType(int inputType) {
            getArgs().putInt("inputType", inputType);
            return this;
        }

        public TextDialogBuilder setValue(CharSequence value) {
            getArgs().putCharSequence("value", value);
            return this;
        }

        public TextInputDialog createTextDialog() {
            TextInputDialog dialog = new TextInputDialog();
            dialog.setArguments(getArgs());
            return dialog;
        }

        @Override
        public androidx.appcompat.app.AppCompatDialogFragment build() {
            return createTextDialog();
        }

        @Override
        public ActionDialog create() {
            return createTextDialog();
        }
    }

}
