/*
 * Binds a TransactionsReceiptListAdapter.ReceiptViewHolder to its row by finding the receipt type
 * text view, failing with an exception naming the field if it is absent. Unbind drops that
 * reference and refuses a second call.
 */
package com.telbelia.mpos.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class TransactionsReceiptListAdapter$ReceiptViewHolder_ViewBinding implements Unbinder {
  private TransactionsReceiptListAdapter.ReceiptViewHolder target;

  public TransactionsReceiptListAdapter$ReceiptViewHolder_ViewBinding(
      TransactionsReceiptListAdapter.ReceiptViewHolder target, View source) {
    this.target = target;

    target.receiptTypeTv = Utils.findRequiredViewAsType(source, R.id.text_receipt_type, "field 'receiptTypeTv'", TextView.class);
  }

  @Override
  public void unbind() {
    TransactionsReceiptListAdapter.ReceiptViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.receiptTypeTv = null;
  }
}
