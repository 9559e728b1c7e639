/*
 * Builds a yes/no button pair from a layout. Every constructor inflates the layout into this view
 * and binds both TextViews before any XML attributes are read, so applyAttributes() can set their
 * texts.
 */
package com.telbelia.mpos.payment.card;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.AppResources;

import securetrading.mpos.trust.R;

public class ConfirmationButtons extends LinearLayout {

    @BindView(R.id.btn_yes)
    TextView confirmationButton;
    @BindView(R.id.btn_no)
    TextView rejectionButton;

    public ConfirmationButtons(Context context) {
        super(context);
        setUp(null);
    }

    public ConfirmationButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(attrs);
    }

    public ConfirmationButtons(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(attrs);
    }

    public ConfirmationButtons(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setUp(attrs);
    }

    private void setUp(AttributeSet attrs) {
        inflate(getContext(), R.layout.fragment_payment_icmp_buttons_confirm, this);
        ButterKnife.bind(this);
        // Views built from code pass null attrs, skip applyAttributes(), and get no text set here.
        if (attrs != null) {
            applyAttributes(attrs);
        }
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, AppResources.Styleables.ConfirmationButtons, 0, 0);
        String confirmationButtonText = null;
        String rejectionButtonText = null;
        try {
            // Index 1 holds the confirmation text and index 0 the rejection text.
            confirmationButtonText = styledAttrs.getString(1);
            rejectionButtonText = styledAttrs.getString(0);
        } finally {
            styledAttrs.recycle();
            confirmationButton.setText(confirmationButtonText == null ? getContext().getString(R.string.yes) : confirmationButtonText);
            rejectionButton.setText(rejectionButtonText == null ? getContext().getString(R.string.no) : rejectionButtonText);
        }
    }
}
