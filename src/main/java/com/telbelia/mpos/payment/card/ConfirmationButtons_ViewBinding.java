/*
 * Assigns the two button fields of ConfirmationButtons from a source view and clears them in
 * unbind(). It attaches no click handling.
 */
package com.telbelia.mpos.payment.card;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class ConfirmationButtons_ViewBinding implements Unbinder {
  private ConfirmationButtons target;

  public ConfirmationButtons_ViewBinding(ConfirmationButtons target, View source) {
    this.target = target;

    target.rejectionButton = Utils.findRequiredViewAsType(source, R.id.btn_no, "field 'rejectionButton'", TextView.class);
    target.confirmationButton = Utils.findRequiredViewAsType(source, R.id.btn_yes, "field 'confirmationButton'", TextView.class);
  }

  @Override
  public void unbind() {
    ConfirmationButtons target = this.target;
    // A second unbind() throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rejectionButton = null;
    target.confirmationButton = null;
  }
}
