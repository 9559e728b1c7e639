/*
 * Shows an alert dialog whose content is a single check box, built by the nested builder from
 * arguments, and turns button clicks into result codes sent to the host activity's deliverResult.
 * The check box state comes from the is_checked argument on first creation and from saved state
 * after re-creation. On a positive click, the checked state decides whether the positive or the
 * neutral action code is used. Optional custom data stored per button is sent along with the
 * result.
 */
package com.telbelia.mpos.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import securetrading.mpos.trust.R;

/**
 * A dialog displaying a custom alert box with a static check box.
 *
 * @see CheckBoxDialogFragment.CheckBoxDialogBuilder
 */
public class CheckBoxDialogFragment extends ActionDialog {

    /**
     * Package-private; set in createDialog and read by onClick and onSaveInstanceState.
     */
    CheckBox checkBox;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Before createDialog has run, the box is null and nothing is saved, so a later restore
        // reads false from the missing key.
        if (checkBox != null) {
            outState.putBoolean("is_checked", checkBox.isChecked());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public AppCompatDialog createDialog(Bundle savedInstanceState) {
        // Lets the user cancel the dialog with the back key.
        setCancelable(true);

        AlertDialog.Builder builder = createBuilder(savedInstanceState);
        // The layout must contain a view with id checkbox, whose text comes from the
        // check_box_text argument.
        View views = View.inflate(getContext(), R.layout.checkbox, null);
        checkBox = views.findViewById(R.id.checkbox);
        checkBox.setText(getArguments().getCharSequence("check_box_text"));

        if (savedInstanceState == null) {
            checkBox.setChecked(getArguments().getBoolean("is_checked"));
        } else {
            checkBox.setChecked(savedInstanceState.getBoolean("is_checked"));
        }
        builder.setView(views);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // an unchecked check box turns the positive button into the neutral action
        String source = "neutral_action";
        Bundle args;
        switch (id) {
            case DialogInterface.BUTTON_POSITIVE:
                if (checkBox.isChecked()) {
                    source = "positive_action";
                    args = getArguments();
                } else {
                    args = getArguments();
                }
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                source = "neutral_action";
                args = getArguments();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                source = "negative_action";
                args = getArguments();
                break;
            default:
                return;
        }
        // Reads the code for the chosen source from the arguments; for example, an unchecked
        // positive click reads neutral_action. A missing key yields 0.
        int resultCode = args.getInt(source);
        if (resultCode == 0) {
            return; // no action requested - done
        }
        // The key suffix is the button constant, not the source. A positive click looks up
        // customData-1 even when the neutral code was chosen.
        String customDataKey = "customData" + id;
        String customDataSerializableKey = "customDataSerializable" + id;
        // Parcelable data takes precedence over Serializable data; when neither is present, only
        // the code is delivered.
        if (getArguments().containsKey(customDataKey)) {
            ((ResultCallback) getActivity()).deliverResult(resultCode, getArguments().getParcelable(customDataKey));
        } else if (getArguments().containsKey(customDataSerializableKey)) {
            ((ResultCallback) getActivity()).deliverResult(resultCode, getArguments().getSerializable(customDataSerializableKey));
        } else {
            ((ResultCallback) getActivity()).deliverResult(resultCode);
        }
    }

    /**
     * Builder for a dialog with a check box.
     */
    public static class CheckBoxDialogBuilder extends MessageDialogBuilder {

        /**
         * Sets the text shown next to the check box.
         *
         * @param text the text to show next to the check box
         * @return this instance
         */
        public CheckBoxDialogBuilder setCheckBoxText(CharSequence text) {
            // Stored in the arguments bundle that createCheckBoxDialog attaches to the fragment.
            getArgs().putCharSequence("check_box_text", text);
            return this;
        }

        /**
         * Each call makes a new fragment carrying the bundle from getArgs.
         */
        public CheckBoxDialogFragment createCheckBoxDialog() {
            CheckBoxDialogFragment dialog = new CheckBoxDialogFragment();
            dialog.setArguments(getArgs());
            return dialog;
        }

        @Override
        public AppCompatDialogFragment build() {
            // Both build and create return the check box dialog, so callers of the base builder
            // methods get this subclass.
            return createCheckBoxDialog();
        }

        @Override
        public ActionDialog create() {
            return createCheckBoxDialog();
        }
    }

}
