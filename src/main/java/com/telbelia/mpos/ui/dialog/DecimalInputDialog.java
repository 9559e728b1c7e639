/*
 * Builds an amount-entry AlertDialog around a DecimalInputEditText and keeps its OK button in step
 * with the value. The constructor stores the excluded values and the validator. configure then
 * inflates the layout and wires the input with a copied amount format, this object as validator
 * and amount listener, and the starting value. Each amount change goes through the NumberValidator
 * for an error text and through the excluded-value check, and OK is enabled only when both pass.
 * The OK button exists only once the dialog has started, so onStart captures it and checks an
 * empty field.
 */
package com.telbelia.mpos.ui.dialog;

import android.content.Context;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telbelia.mpos.ui.view.decimal_input.DecimalInputEditText;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import securetrading.mpos.trust.R;

/**
 * Displays a dialog containing a DecimalInputEditText for an amount value.
 */
class DecimalInputDialog extends androidx.appcompat.app.AlertDialog implements
        DecimalInputEditText.OnAmountChangedListener, DecimalInputEditText.InputValidator {

    /**
     * Used when no validator is supplied; it never formats and never reports an error, which
     * leaves only the null and excluded-value checks.
     */
    static final NumberValidator NO_VALIDATOR = new NoOpValidator();
    private DecimalInputEditText amountInput;
    private BigDecimal[] excludedValues;
    private NumberValidator validator;
    private Button okButton;

    DecimalInputDialog(Context context, BigDecimal currentValue,
                       BigDecimal[] excludedValues, CharSequence subHeadline, CharSequence bottomMessage, CharSequence editTextSuffix,
                       NumberValidator validator, int digitsAfterDecimal, int inputAlignment, boolean allowNegative) {
        super(context);
        // A null array becomes empty, so isExcluded can loop without a null check.
        this.excludedValues = excludedValues == null ? new BigDecimal[0] : excludedValues;
        this.validator = validator;
        configure(currentValue, subHeadline, bottomMessage, editTextSuffix, digitsAfterDecimal, inputAlignment, allowNegative);
    }

    private void setupViews(CharSequence subHeadline, CharSequence bottomMessage, CharSequence editTextSuffix) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_number_picker, null);
        setView(dialogLayout);

        amountInput = dialogLayout.findViewById(R.id.vat_rate);
        
        TextView headlineView = dialogLayout.findViewById(R.id.dialog_title);
        headlineView.setText(subHeadline);
        // Each optional text is set first and its view is hidden when the text is null, so an
        // absent text takes no space.
        if (subHeadline == null) {
            headlineView.setVisibility(View.GONE);
        }

        TextView bottomMsg = dialogLayout.findViewById(R.id.bottom_message);
        bottomMsg.setText(bottomMessage);
        if (bottomMessage == null) {
            bottomMsg.setVisibility(View.GONE);
        }

        TextView suffix = dialogLayout.findViewById(R.id.edit_suffix);
        suffix.setText(editTextSuffix);
        if (editTextSuffix == null) {
            suffix.setVisibility(View.GONE);
        }
    }

    private void configure(BigDecimal currentVal, CharSequence subHeadline, CharSequence bottomMsg, CharSequence editTextSuffix,
                           int numDecimalDigits,
                           int inputAlignment, boolean allowNegative) {
        setupViews(subHeadline, bottomMsg, editTextSuffix);

        // Cloned so the fraction-digit limit applies to a copy, not to the object getAmountFormat
        // returned; with 2 digits, at most two fraction digits are formatted.
        DecimalFormat format = (DecimalFormat) DisplayFormatter.getAmountFormat().clone();
        format.setMaximumFractionDigits(numDecimalDigits);
        
        amountInput.setNumberFormat(format);
        amountInput.setValidator(this);
        amountInput.addAmountListener(this);
        amountInput.setGravity(inputAlignment);
        amountInput.setAllowNegatives(allowNegative);
        // okButton is still null here, so any onAmountChanged call made while the starting value
        // is set returns without touching the button.
        amountInput.setAmount(currentVal);
        // Places the cursor after the last character of the starting text.
        amountInput.setSelection(amountInput.getText().length());
    }

    private boolean isExcluded(BigDecimal currentAmount) {
        if (currentAmount == null) {
            return false;
        }
        for (BigDecimal excludedValue : excludedValues) {
            // compareTo ignores scale, so an excluded 0 matches an entered 0.00, which equals
            // would not.
            if (excludedValue.compareTo(currentAmount) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows for custom formatting of the currently entered number.
     *
     * @return either the CharSequence if formatting should be applied, or null for no change.
     */
    @Override
    public CharSequence validate(DecimalInputEditText editText, CharSequence input) {
        // Delegates to the validator; NO_VALIDATOR returns null, so the input is left unchanged.
        return validator.formatInput(getContext(), input);
    }

    @Override
    public void onAmountChanged(BigDecimal currentAmount) {
        // Skipped until onStart has fetched the positive button.
        if (okButton != null) {
            boolean isExcludedValue = isExcluded(currentAmount);
            CharSequence error = validator.getValidationError(getContext(), isExcludedValue, currentAmount);
            amountInput.setError(error);

            // A null amount, such as an empty field, is never valid even when the validator
            // reports no error.
            boolean validInput = (currentAmount != null && error == null);

            // Buttons is only enabled if both input OK and NOT an excluded value
            okButton.setEnabled(validInput && !isExcludedValue);
        }
    }

    BigDecimal getAmount() {
        return amountInput.getAmount();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // AlertDialog creates its buttons only when the dialog is shown, so the positive button is
        // fetched here rather than in the constructor.
        okButton = getButton(BUTTON_POSITIVE);
        // An empty field triggers a check with a null amount, which disables OK; a non-empty
        // starting value is not checked again here.
        if (StringUtils.isEmpty(amountInput.getText())) {
            onAmountChanged(null);
        }
    }

    /**
     * Stateless, so parcelling writes nothing and unparcelling just makes a new instance.
     */
    private static class NoOpValidator implements NumberValidator {

        public static final Creator<NoOpValidator> CREATOR = new Creator<NoOpValidator>() {
            @Override
            public NoOpValidator createFromParcel(Parcel in) {
                return new NoOpValidator();
            }

            @Override
            public NoOpValidator[] newArray(int size) {
                return new NoOpValidator[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        @Override
        public CharSequence formatInput(Context context, CharSequence currentInput) {
            return null;
        }

        @Override
        public CharSequence getValidationError(Context context, boolean isExcludedValue,
                                               BigDecimal currentAmount) {
            return null;
        }
    }

}
