package com.telbelia.mpos.ui.view.decimal_input;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.telbelia.mpos.ui.view.KeyboardHiddenEditText;
import com.telbelia.mpos.util.DisplayFormatter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Text field for a decimal amount written with the separators of its number format. Each edit is
 * checked against the format (digits, one decimal separator, at most the format's fraction digits,
 * a leading minus only when negatives are allowed) and then handed to the validator as US-locale
 * text ("1234.5"). A refused edit restores the previous text; a non-empty refusal is shown as the
 * field's error. Accepted edits are reported to the amount listeners.
 */
public class DecimalInputEditText extends KeyboardHiddenEditText {

    private final List<OnAmountChangedListener> amountListeners = new ArrayList<>();
    private DecimalFormat numberFormat;
    private InputValidator validator;
    private boolean allowNegatives;
    private String acceptedText = "";
    private boolean selfChange;

    public DecimalInputEditText(Context context) {
        super(context);
        init();
    }

    public DecimalInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DecimalInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        acceptedText = getText() == null ? "" : getText().toString();
        addTextChangedListener(new InputWatcher());
    }

    public void setNumberFormat(DecimalFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    public DecimalFormat getNumberFormat() {
        return numberFormat != null ? numberFormat : DisplayFormatter.getAmountFormat();
    }

    public void setValidator(InputValidator validator) {
        this.validator = validator;
    }

    public void addAmountListener(OnAmountChangedListener listener) {
        amountListeners.add(listener);
    }

    public void setAllowNegatives(boolean allowNegatives) {
        this.allowNegatives = allowNegatives;
    }

    public char getDecimalSeparator() {
        return getNumberFormat().getDecimalFormatSymbols().getDecimalSeparator();
    }

    /**
     * Shows the amount in the number format, without grouping; null empties the field. Listeners
     * are told of the new amount.
     */
    public void setAmount(BigDecimal amount) {
        String text = "";
        if (amount != null) {
            DecimalFormat format = (DecimalFormat) getNumberFormat().clone();
            format.setGroupingUsed(false);
            format.setNegativePrefix("-");
            text = format.format(amount);
        }
        setText(text);
    }

    /**
     * The amount of the current text, or null when the text is not a number (empty, "-", ".").
     */
    public BigDecimal getAmount() {
        String text = getUsLocaleText().toString();
        try {
            return text.isEmpty() ? null : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The current text with the grouping separators left out, the decimal separator as '.' and the
     * minus as '-'.
     */
    public CharSequence getUsLocaleText() {
        return toUsLocale(getText() == null ? "" : getText().toString());
    }

    private String toUsLocale(String text) {
        char decimalSeparator = getDecimalSeparator();
        char groupingSeparator = getNumberFormat().getDecimalFormatSymbols().getGroupingSeparator();
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == decimalSeparator) {
                sb.append('.');
            } else if (c == groupingSeparator || Character.isSpaceChar(c)) {
                continue;
            } else if (c == '.' || c == ',') {
                // A keyboard that offers only the other separator still types the decimal one.
                sb.append('.');
            } else if (c == '\u2212' || c == '-') {
                sb.append('-');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * True when the US-locale text can be a (partly typed) amount of this field.
     */
    private boolean isWellFormed(String usText) {
        int fractionDigits = getNumberFormat().getMaximumFractionDigits();
        String pattern = (allowNegatives ? "-?" : "") + "\\d*" + (fractionDigits > 0 ? "(\\.\\d{0," + fractionDigits + "})?" : "");
        return usText.matches(pattern);
    }

    private void notifyAmountChanged() {
        BigDecimal amount = getAmount();
        for (OnAmountChangedListener listener : new ArrayList<>(amountListeners)) {
            listener.onAmountChanged(amount);
        }
    }

    private class InputWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (selfChange) {
                return;
            }
            String text = s.toString();
            if (text.equals(acceptedText) && !text.isEmpty()) {
                return;
            }
            String usText = toUsLocale(text);
            CharSequence refusal = null;
            if (!isWellFormed(usText)) {
                refusal = "";
            } else if (validator != null && !usText.isEmpty() && !"-".equals(usText)) {
                refusal = validator.validate(DecimalInputEditText.this, usText);
            }
            if (refusal != null) {
                int cursor = Math.min(Math.max(getSelectionStart() - (text.length() - acceptedText.length()), 0), acceptedText.length());
                selfChange = true;
                setText(acceptedText);
                setSelection(cursor);
                selfChange = false;
                if (refusal.length() > 0) {
                    setError(refusal);
                }
                return;
            }
            acceptedText = text;
            notifyAmountChanged();
        }
    }

    /**
     * Told of each accepted change; the amount is null when the text holds no number.
     */
    public interface OnAmountChangedListener {
        void onAmountChanged(BigDecimal amount);
    }

    /**
     * Checks a change before it is accepted.
     */
    public interface InputValidator {
        /**
         * @param newContent the new text as US-locale text, e.g. "1234.5"
         * @return null to accept the change, otherwise the change is refused and a non-empty result
         * is shown as the error
         */
        CharSequence validate(DecimalInputEditText editText, CharSequence newContent);
    }
}
