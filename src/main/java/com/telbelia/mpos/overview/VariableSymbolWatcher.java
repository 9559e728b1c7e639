/*
 * Validates a variable symbol field after each edit and shows the result as the field's error. The
 * rules follow VariableSymbolValidator, but the length limits, whether input is required and the
 * fields to compare against all come from VariableSymbolViews. The text to compare is read from
 * those fields rather than passed in.
 */
package com.telbelia.mpos.overview;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.telbelia.mpos.overview.VariableSymbolValidity.VariableSymbolValidityEnum;
import com.telbelia.mpos.profile.VariableSymbolViews;
import com.telbelia.mpos.util.StringUtils;

import securetrading.mpos.trust.R;

class VariableSymbolWatcher implements TextWatcher {

    private VariableSymbolEditText matchField;
    private VariableSymbolEditText matchFieldAlt;
    final int minLength;
    final int maxLength;
    final boolean required;
    final EditText editText;
    /**
     * Built from maxLength for callers to install on the field. validate does not reject input
     * longer than maxLength.
     */
    public final InputFilter lengthFilter;


    public VariableSymbolWatcher(EditText editText, VariableSymbolViews symbolViews) {
        this.minLength = symbolViews.minLength;
        this.maxLength = symbolViews.maxLength;
        // required comes from symbolViews.enabled, independently of minLength.
        this.required = symbolViews.enabled;
        this.matchField = symbolViews.primaryEditText;
        this.matchFieldAlt = symbolViews.secondaryEditText;
        this.editText = editText;
        this.lengthFilter = new InputFilter.LengthFilter(maxLength);

    }

    /**
     * The first failure wins: empty input, exact length when minLength equals maxLength, too
     * short, then comparison with the primary field or, only when that is null, the secondary one.
     * With min 6 and max 6, the input 12345 gives wrong length; with min 6 and max 10, it gives
     * too short.
     */
    VariableSymbolValidity validate(Editable input) {
        String inputText = StringUtils.toStringSafe(input, false);
        if (inputText.isEmpty()) {
            if (required) {
                return new VariableSymbolValidity(VariableSymbolValidityEnum.WRONG_FORMAT, editText.getContext().getString(R.string.required_field));
            }
            return new VariableSymbolValidity(VariableSymbolValidityEnum.VALID, null);
        }

        if (minLength == maxLength && minLength != inputText.length()) {
            return new VariableSymbolValidity(VariableSymbolValidityEnum.WRONG_FORMAT, editText.getContext().getString(R.string.variable_symbol_wrong_length, minLength));
        }

        if (inputText.length() < minLength) {
            return new VariableSymbolValidity(VariableSymbolValidityEnum.WRONG_FORMAT, editText.getContext().getString(R.string.variable_symbol_too_short, minLength));
        }

        // A mismatch with the primary field always carries a message. The secondary check below
        // gives no message while the confirmation field is empty.
        if (matchField != null) {
            // Lengths are taken from input, but this comparison reads editText's current text.
            boolean equals = TextUtils.equals(matchField.getText(), editText.getText());
            return new VariableSymbolValidity(equals ? VariableSymbolValidityEnum.VALID : VariableSymbolValidityEnum.SYMBOLS_MISHMASH, equals ? null : editText.getContext().getString(R.string.variable_symbols_do_not_match));
        }

        if (matchFieldAlt != null) {
            Editable confirmInput = matchFieldAlt.getText();
            boolean equals = TextUtils.equals(confirmInput, editText.getText());
            String message = null;
            if (!equals && confirmInput.length() != 0) {
                message = editText.getContext().getString(R.string.variable_symbols_do_not_match);
            }
            return new VariableSymbolValidity(equals ? VariableSymbolValidityEnum.VALID : VariableSymbolValidityEnum.SYMBOLS_MISHMASH, message);
        }
        return new VariableSymbolValidity(VariableSymbolValidityEnum.VALID, null);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit. A null message clears any error that is shown.
        VariableSymbolValidity validity = validate(s);
        editText.setError(validity.message);

        // A valid result here also clears the error shown on the counterpart field.
        if (validity.validity == VariableSymbolValidityEnum.VALID && matchField != null) {
            matchField.setError(null);
        }

        if (validity.validity == VariableSymbolValidityEnum.VALID && matchFieldAlt != null) {
            matchFieldAlt.setError(null);
        }
    }


}
