/*
 * Vertical list of VAT rows, one per distinct gross amount, rebuilt by setVatItems from a
 * VatAmount list. The inflater is set in onFinishInflate, which runs when the layout is inflated
 * from XML, as vat_table_layout is in CheckoutCartFragment. Its top padding is set from outside,
 * and getBottomWithoutIndent reports where the content ends without it.
 */
package com.telbelia.mpos.checkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbelia.mpos.allocation.VatAmount;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.math.BigDecimal;
import java.util.List;

import securetrading.mpos.trust.R;

public class CheckoutCartVatLayout extends LinearLayout {

    private LayoutInflater inflater;

    public CheckoutCartVatLayout(Context context) {
        super(context);
    }

    public CheckoutCartVatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckoutCartVatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void clearRows() {
        // Removes every row and resets the top padding to 0.
        while (getChildCount() > 0) {
            removeView(getChildAt(0));
        }
        setTopPadding(0);
    }

    public void setTopPadding(int padding) {
        if (getPaddingTop() != padding) {
            setPadding(getPaddingLeft(), padding, getPaddingRight(), getPaddingBottom());
        }
    }

    public void setVatItems(List<VatAmount> vatItems, XPayCurrency currency) {
        clearRows();

        // After clearRows only rows added in this call can match, so two entries with the same
        // gross amount share one row and the later one's text wins.
        for (VatAmount vatAmount : vatItems) {
            View row = findRowByVat(vatAmount.getGrossAmount());
            bindVatRow(row, vatAmount, currency);
        }

        if (getChildCount() > 0) {
            // The separator is shown on the first row only.
            getChildAt(0).findViewById(R.id.vat_details_layout_separator).setVisibility(VISIBLE);
        }
    }

    private View findRowByVat(BigDecimal grossAmount) {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View row = getChildAt(i);
            BigDecimal y = ( BigDecimal ) row.getTag();
            // compareTo ignores scale, so a tag of 20 matches a gross amount of 20.00; tags are
            // the BigDecimal values set in bindVatRow.
            if (grossAmount.compareTo(y) == 0) {
                return row;
            }
        }
        return null;
    }

    private void bindVatRow(View row, VatAmount vatAmount, XPayCurrency currency) {
        boolean newRow = row == null;

        if (newRow) {
            // Inflated with this as parent but not attached, and tagged with its gross amount for
            // findRowByVat.
            row = inflater.inflate(R.layout.checkout_cart_fragment_vat_row, this, false);
            row.setTag(vatAmount.getGrossAmount());
        }

        final TextView vatLabel = row.findViewById(R.id.vat_label);
        // The label shows getGrossAmount formatted as a percentage, and the value shows getVatRate
        // formatted as a price in the given currency.
        vatLabel.setText(getContext()
                .getString(R.string.vat_overview_total_label_android,
                        DisplayFormatter.formatPercent(vatAmount.getGrossAmount())
                )
        );

        final TextView vatValue = row.findViewById(R.id.vat_value);
        vatValue.setText(DisplayFormatter.formatPrice(vatAmount.getVatRate(), currency));

        if (newRow) {
            // Only new rows are added; a reused row is already a child.
            addView(row);
        }
    }

    public int getBottomWithoutIndent() {
        // Example: bottom 900 with top padding 40 gives 860.
        return getBottom() - getPaddingTop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflater = LayoutInflater.from(getContext());
    }
}
