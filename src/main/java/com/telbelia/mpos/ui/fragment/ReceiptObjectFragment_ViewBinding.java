/*
 * Looks up the ReceiptView by id in the inflated layout and stores it in the fragment's
 * receiptView field; unbind nulls that field and may be called only once.
 */
package com.telbelia.mpos.ui.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.ReceiptView;

import securetrading.mpos.trust.R;

public class ReceiptObjectFragment_ViewBinding implements Unbinder {
  private ReceiptObjectFragment target;

  public ReceiptObjectFragment_ViewBinding(ReceiptObjectFragment target, View source) {
    this.target = target;

    target.receiptView = Utils.findRequiredViewAsType(source, R.id.receipt, "field 'receiptView'", ReceiptView.class);
  }

  @Override
  public void unbind() {
    ReceiptObjectFragment target = this.target;
    // Clearing target first makes a repeated unbind throw instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.receiptView = null;
  }
}
