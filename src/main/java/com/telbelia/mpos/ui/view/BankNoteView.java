/*
 * A button that shows a banknote value: setAmount stores the BigDecimal and displays it as
 * multiline price text for the given currency, and getAmount returns the stored value.
 */
package com.telbelia.mpos.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.math.BigDecimal;

public class BankNoteView extends AppCompatButton {

    private BigDecimal amount;

    public BankNoteView(Context context) {
        this(context, null);
    }

    public BankNoteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BankNoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAmount(BigDecimal amount, XPayCurrency currency) {
        this.amount = amount;
        setText(DisplayFormatter.formatPriceMultiline(amount, currency));
    }

    public BigDecimal getAmount() {
        // Throws IllegalStateException instead of returning null, so callers get a non-null amount
        // once setAmount has run.
        if (amount == null) {
            throw new IllegalStateException("amount was not set, call #setValue(BigDecimal) first");
        }
        return amount;
    }
}
