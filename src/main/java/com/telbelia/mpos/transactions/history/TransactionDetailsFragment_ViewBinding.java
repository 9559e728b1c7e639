/*
 * Wires TransactionDetailsFragment's eleven bound fields. The constructor looks up each view by
 * resource id in the inflated fragment layout and assigns it with a checked type; unbind nulls the
 * same fields. The constructor must finish before bindDetails runs, because bindDetails and its
 * helpers write to these fields. A layout that lacks an id, or holds a different view type for it,
 * fails here at lookup rather than later.
 */
package com.telbelia.mpos.transactions.history;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class TransactionDetailsFragment_ViewBinding implements Unbinder {
  private TransactionDetailsFragment target;

  public TransactionDetailsFragment_ViewBinding(TransactionDetailsFragment target, View source) {
    this.target = target;

    // Each findRequiredViewAsType call fails with the quoted field name when the id is absent or
    // the view is not of the given class.
    target.dateTextView = Utils.findRequiredViewAsType(source, R.id.text_date, "field 'dateTextView'", TextView.class);
    target.stateTextView = Utils.findRequiredViewAsType(source, R.id.text_state, "field 'stateTextView'", TextView.class);
    target.transactionTypeTextView = Utils.findRequiredViewAsType(source, R.id.text_tranction_type, "field 'transactionTypeTextView'", TextView.class);
    target.amountWithCurrencyEditText = Utils.findRequiredViewAsType(source, R.id.text_amount, "field 'amountWithCurrencyEditText'", TextView.class);
    target.viewStateImage = Utils.findRequiredViewAsType(source, R.id.transaction_state_image, "field 'viewStateImage'", ImageView.class);
    target.transactionId = Utils.findRequiredViewAsType(source, R.id.text_reference, "field 'transactionId'", TextView.class);
    target.transactionTypeImage = Utils.findRequiredViewAsType(source, R.id.transaction_type_image, "field 'transactionTypeImage'", ImageView.class);
    target.paymentMethodImage = Utils.findRequiredViewAsType(source, R.id.payment_method_image, "field 'paymentMethodImage'", ImageView.class);
    target.layoutContent = Utils.findRequiredViewAsType(source, R.id.layout_content, "field 'layoutContent'", LinearLayout.class);
    target.receiptsLayout = Utils.findRequiredViewAsType(source, R.id.section_transaction_receipts, "field 'receiptsLayout'", LinearLayout.class);
    target.receiptListView = Utils.findRequiredViewAsType(source, R.id.list_transactions, "field 'receiptListView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    TransactionDetailsFragment target = this.target;
    // The target is cleared before the fields are, so a repeated unbind throws
    // IllegalStateException instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dateTextView = null;
    target.stateTextView = null;
    target.transactionTypeTextView = null;
    target.amountWithCurrencyEditText = null;
    target.viewStateImage = null;
    target.transactionId = null;
    target.transactionTypeImage = null;
    target.paymentMethodImage = null;
    target.layoutContent = null;
    target.receiptsLayout = null;
    target.receiptListView = null;
  }
}
