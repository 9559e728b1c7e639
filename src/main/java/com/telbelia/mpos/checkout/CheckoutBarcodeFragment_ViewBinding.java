/*
 * Binds CheckoutBarcodeFragment's camera container after the base binding has bound the cart
 * views, and unbinds in reverse order; a missing camera_container view makes construction throw,
 * and a second unbind throws IllegalStateException.
 */
package com.telbelia.mpos.checkout;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class CheckoutBarcodeFragment_ViewBinding extends CheckoutCartFragment_ViewBinding {
    private CheckoutBarcodeFragment target;

    public CheckoutBarcodeFragment_ViewBinding(CheckoutBarcodeFragment target, View source) {
        super(target, source);

        this.target = target;

        target.scanContainer = Utils.findRequiredViewAsType(source, R.id.camera_container, "field 'scanContainer'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        CheckoutBarcodeFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.scanContainer = null;

        super.unbind();
    }
}
