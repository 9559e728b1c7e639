/*
 * Binds ReceiptView's three view fields to their child views by id, and clears them again on
 * unbind. findRequiredViewAsType throws when a view with the given id is missing or has a
 * different type, so the layout must contain all three.
 */
package com.telbelia.mpos.ui.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telbelia.mpos.wizard.ReceiptLogoView;

import securetrading.mpos.trust.R;

public class ReceiptView_ViewBinding implements Unbinder {
  private ReceiptView target;

  public ReceiptView_ViewBinding(ReceiptView target, View source) {
    this.target = target;

    target.receiptTextView = Utils.findRequiredViewAsType(source, R.id.receipt_text, "field 'receiptTextView'", TextView.class);
    target.selectLogoLabel = Utils.findRequiredViewAsType(source, R.id.label, "field 'selectLogoLabel'", TextView.class);
    target.logoView = Utils.findRequiredViewAsType(source, R.id.logo_layout, "field 'logoView'", ReceiptLogoView.class);
  }

  @Override
  public void unbind() {
    ReceiptView target = this.target;
    // The target is nulled after the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.receiptTextView = null;
    target.selectLogoLabel = null;
    target.logoView = null;
  }
}
