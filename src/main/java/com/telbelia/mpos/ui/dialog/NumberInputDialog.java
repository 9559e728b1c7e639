/*
 * Shows a number-entry dialog as a fragment and reports the chosen button to the hosting activity.
 * NominalInputDialogBuilder fills an arguments Bundle. createDialog reads those keys, prefers the
 * amount saved by onSaveInstanceState over the starting value, and builds a DecimalInputDialog
 * whose OK and Cancel buttons go to onClick. onClick hides the soft keyboard, then delivers the
 * matching action code, plus the Parcelable stored for that button when there is one. The amount
 * is read from the live dialog, so getAmount only works while the dialog exists.
 */
package com.telbelia.mpos.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.telbelia.mpos.util.DisplayFormatter;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

/**
 * Rebuilds a DecimalInputDialog from bundle keys and reports positive and negative clicks through
 * getActivity() cast to ResultCallback.
 */
public class NumberInputDialog extends androidx.appcompat.app.AppCompatDialogFragment implements DialogInterface.OnClickListener {

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    /**
     * Casts getDialog(), so it needs the dialog that createDialog built.
     */
    public BigDecimal getAmount() {
        return ((DecimalInputDialog) getDialog()).getAmount();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when no dialog exists; the amount is stored under "currValue", the key
        // createDialog reads when the fragment is recreated.
        if (getDialog() != null) {
            outState.putSerializable("currValue", ((DecimalInputDialog) getDialog()).getAmount());
        }
    }

    public androidx.appcompat.app.AppCompatDialog createDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        BigDecimal currentValue;
        // A fresh dialog starts from the builder's "current" value; a recreated one starts from
        // the amount saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            currentValue = (BigDecimal) args.getSerializable("current");
        } else {
            currentValue = (BigDecimal) savedInstanceState.getSerializable("currValue");
        }

        CharSequence subHeadline = args.getCharSequence("subHeadline");
        CharSequence bottomMessage = args.getCharSequence("bottom_message");
        CharSequence editTextSuffix = args.getCharSequence("edit_text_suffix");

        // Without a validator, NO_VALIDATOR is used, so only a null amount or an excluded value
        // disables OK.
        NumberValidator numberValidator = args.getParcelable("number_validator");
        if (numberValidator == null) {
            numberValidator = DecimalInputDialog.NO_VALIDATOR;
        }

        // The stored array comes back through getSerializable and is cast to Object[] before
        // DisplayFormatter converts it; DecimalInputDialog treats a null result as an empty array.
        BigDecimal[] excludedValues = DisplayFormatter.toBigDecimalArray(
                (Object[])args.getSerializable("excluded_values"));

        // When the builder set neither, the dialog uses two fraction digits and end alignment.
        int digitsAfterDecimal = args.getInt("input_type", 2);
        int inputAlignment = args.getInt("input_align", Gravity.END);

        // getBoolean defaults to false, so setAllowNegatives receives false unless the builder set
        // the flag.
        boolean allowNegative = args.getBoolean("allow_negative_numbers");

        DecimalInputDialog dialog = new DecimalInputDialog(getActivity(), currentValue,
                                                           excludedValues, subHeadline, bottomMessage, editTextSuffix,
                                                           numberValidator, digitsAfterDecimal, inputAlignment, allowNegative);

        CharSequence title = args.getCharSequence("title");
        if (title != null) {
            dialog.setTitle(title);
        }

        // Both buttons are always added and both go to this fragment's onClick; their labels
        // default to the app's ok and cancel strings.
        int positiveText = args.getInt("positive_text", R.string.ok);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(positiveText), this);

        int negativeText = args.getInt("negative_text", R.string.cancel);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(negativeText), this);
        return dialog;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // The keyboard is hidden through the focused view's window token; this step is skipped
        // when no view has focus.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = getDialog().getCurrentFocus();
        if (currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        ResultCallback callback = (ResultCallback) getActivity();
        // Matches setResultParcelable's key; for BUTTON_NEGATIVE, which is -2, the key is
        // "result_data_prefix_-2".
        String dataKey = "result_data_prefix_" + which;
        Parcelable parcelable = getArguments().getParcelable(dataKey);
        // Every button other than positive reads negative_action; an unset action reads 0 and is
        // still delivered.
        String actionKey = which == DialogInterface.BUTTON_POSITIVE ? "positive_action" : "negative_action";
        // When a Parcelable is stored for this button, it is passed as the extra data.
        if (parcelable == null) {
            callback.deliverResult(getArguments().getInt(actionKey));
        } else {
            callback.deliverResult(getArguments().getInt(actionKey), parcelable);
        }
    }

    /**
     * Writes the keys that createDialog reads; keys left unset fall back to the defaults there.
     */
    public static class NominalInputDialogBuilder {

        private final Bundle args = new Bundle();

        public NominalInputDialogBuilder setPositiveAction(int positiveAction) {
            args.putInt("positive_action", positiveAction);
            return this;
        }

        /**
         * requestCode must be one of the three BUTTON_ constants because it becomes part of the
         * key onClick looks up; any other value throws.
         */
        public NominalInputDialogBuilder setResultParcelable(int requestCode, Parcelable item) {
            if (requestCode != DialogInterface.BUTTON_POSITIVE && requestCode != DialogInterface.BUTTON_NEGATIVE
                    && requestCode != DialogInterface.BUTTON_NEUTRAL) {
                throw new IllegalArgumentException(
                        "Button arg must be one of BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL");
            }
            args.putParcelable("result_data_prefix_" + requestCode, item);
            return this;
        }

        /**
         * The validator must be Parcelable to be stored in the arguments Bundle.
         */
        public NominalInputDialogBuilder setNumberValidator(NumberValidator numberValidator) {
            args.putParcelable("number_validator", numberValidator);
            return this;
        }

        public NominalInputDialogBuilder setTitle(CharSequence title) {
            args.putCharSequence("title", title);
            return this;
        }

        /**
         * Used only when no saved state exists.
         */
        public NominalInputDialogBuilder setCurrentValue(BigDecimal currentValue) {
            args.putSerializable("current", currentValue);
            return this;
        }

        public NominalInputDialogBuilder setAllowNegative(boolean allowNegative) {
            args.putBoolean("allow_negative_numbers", allowNegative);
            return this;
        }

        /**
         * DecimalInputDialog compares these with compareTo, so scale does not matter.
         */
        public NominalInputDialogBuilder setExcludedValues(BigDecimal[] excludedValues) {
            args.putSerializable("excluded_values", excludedValues);
            return this;
        }

        /**
         * Each call returns a new fragment holding this builder's Bundle.
         */
        public NumberInputDialog create() {
            NumberInputDialog dialog = new NumberInputDialog();
            dialog.setArguments(args);
            return dialog;
        }

        public NominalInputDialogBuilder setPositiveText(int positiveText) {
            args.putInt("positive_text", positiveText);
            return this;
        }

        public NominalInputDialogBuilder setSubHeadline(CharSequence subHeadline) {
            args.putCharSequence("subHeadline", subHeadline);
            return this;
        }


        public NominalInputDialogBuilder setNegativeAction(int negativeAction) {
            args.putInt("negative_action", negativeAction);
            return this;
        }


        public NominalInputDialogBuilder setBottomMessage(CharSequence bottomMessage) {
            args.putCharSequence("bottom_message", bottomMessage);
            return this;
        }


        public NominalInputDialogBuilder setNegativeText(int negativeText) {
            args.putInt("negative_text", negativeText);
            return this;
        }


        public NominalInputDialogBuilder setEditTextSuffix(CharSequence editTextSuffix) {
            args.putCharSequence("edit_text_suffix", editTextSuffix);
            return this;
        }

        /**
         * The int is the maximum number of fraction digits, which is applied to the amount format.
         */
        public NominalInputDialogBuilder setInputType(int digitsAfterDecimal) {
            args.putInt("input_type", digitsAfterDecimal);
            return this;
        }

        /**
         * A Gravity value passed to the input's setGravity; Gravity.END is used when this is not
         * set.
         */
        public NominalInputDialogBuilder setInputAlign(int inputAlign) {
            args.putInt("input_align", inputAlign);
            return this;
        }
    }

}
