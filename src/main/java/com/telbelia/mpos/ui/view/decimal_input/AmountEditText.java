package com.telbelia.mpos.ui.view.decimal_input;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The amount field of the layouts; it reads amounts in the app's amount format.
 */
public class AmountEditText extends DecimalInputEditText {

    public AmountEditText(Context context) {
        super(context);
    }

    public AmountEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmountEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
