/*
 * Binds the message TextView and animation ImageView of PaymentShowMessageFragment by id after the
 * parent binding has run. unbind nulls both fields before the parent unbinds, and a second unbind
 * fails.
 */
package com.telbelia.mpos.payment.card;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.telbelia.mpos.payment.common.AbstrStateLayoutFragment_ViewBinding;

import securetrading.mpos.trust.R;

public class PaymentShowMessageFragment_ViewBinding extends AbstrStateLayoutFragment_ViewBinding {
    private PaymentShowMessageFragment target;

    public PaymentShowMessageFragment_ViewBinding(PaymentShowMessageFragment target, View source) {
        super(target, source);

        this.target = target;

        // Throws if the layout lacks the id or the view has another type; the quoted text names
        // the field in that error.
        target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
        target.animation = Utils.findRequiredViewAsType(source, R.id.image, "field 'animation'", ImageView.class);
    }

    @Override
    public void unbind() {
        PaymentShowMessageFragment target = this.target;
        // The target is cleared first, so any later unbind call fails here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.message = null;
        target.animation = null;

        super.unbind();
    }
}
