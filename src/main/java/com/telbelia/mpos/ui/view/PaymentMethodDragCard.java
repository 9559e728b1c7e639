/*
 * A CardView whose width can be changed at runtime.
 */
package com.telbelia.mpos.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

public class PaymentMethodDragCard extends CardView {

    public PaymentMethodDragCard(Context context) {
        super(context);
    }

    public PaymentMethodDragCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentMethodDragCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Needs layout params to be set already, since getLayoutParams is read without a null check;
     * requestLayout makes the new width take effect.
     */
    public void setWidth(int width) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        requestLayout();
    }
}
