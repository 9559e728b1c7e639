/*
 * Binds a TransactionsListAdapter.ViewHolder to a transaction row. The constructor looks up the
 * row's five text views and three images by id and stores them in the holder, and unbind clears
 * all eight references so the holder no longer keeps the row's views. Each binding belongs to one
 * holder and can be unbound only once.
 */
package com.telbelia.mpos.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class TransactionsListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private TransactionsListAdapter.ViewHolder target;

  public TransactionsListAdapter$ViewHolder_ViewBinding(TransactionsListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Every lookup is required: a row missing one of these ids, or holding a view of another type
    // there, fails with an exception naming the field, so any layout used for this holder must
    // carry all eight.
    target.amountTextView = Utils.findRequiredViewAsType(source, R.id.text_amount, "field 'amountTextView'", TextView.class);
    target.dateTextView = Utils.findRequiredViewAsType(source, R.id.text_date, "field 'dateTextView'", TextView.class);
    target.stateTextView = Utils.findRequiredViewAsType(source, R.id.text_state, "field 'stateTextView'", TextView.class);
    target.transactionTypeTextView = Utils.findRequiredViewAsType(source, R.id.text_tranction_type, "field 'transactionTypeTextView'", TextView.class);
    target.referenceTextView = Utils.findRequiredViewAsType(source, R.id.text_reference, "field 'referenceTextView'", TextView.class);
    target.viewStateImage = Utils.findRequiredViewAsType(source, R.id.transaction_state_image, "field 'viewStateImage'", ImageView.class);
    target.transactionTypeImage = Utils.findRequiredViewAsType(source, R.id.transaction_type_image, "field 'transactionTypeImage'", ImageView.class);
    target.paymentMethodImage = Utils.findRequiredViewAsType(source, R.id.payment_method_image, "field 'paymentMethodImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    TransactionsListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.amountTextView = null;
    target.dateTextView = null;
    target.stateTextView = null;
    target.transactionTypeTextView = null;
    target.referenceTextView = null;
    target.viewStateImage = null;
    target.transactionTypeImage = null;
    target.paymentMethodImage = null;
  }
}
