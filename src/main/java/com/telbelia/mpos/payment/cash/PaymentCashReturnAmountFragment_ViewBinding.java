/*
 * Connects the return-amount fragment's fields to its layout and sends clicks on the confirm and
 * cancel buttons to the fragment's single onClick, which tells them apart by view id. The
 * constructor does every lookup and fails on a missing or mistyped view. unbind clears the fields
 * and listeners once and throws if called again. Note views created at run time are not bound
 * here, because the fragment registers itself on them directly.
 */
package com.telbelia.mpos.payment.cash;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.decimal_input.AmountEditText;

import securetrading.mpos.trust.R;

public class PaymentCashReturnAmountFragment_ViewBinding implements Unbinder {
  private PaymentCashReturnAmountFragment target;

  private View confirmButtonView;

  private View cancelButtonView;

  public PaymentCashReturnAmountFragment_ViewBinding(final PaymentCashReturnAmountFragment target,
      View source) {
    this.target = target;

    View view;
    target.totalAmount = Utils.findRequiredViewAsType(source, R.id.amount_text, "field 'totalAmount'", TextView.class);
    target.amountReceived = Utils.findRequiredViewAsType(source, R.id.amount_received_edit_text, "field 'amountReceived'", AmountEditText.class);
    target.currency = Utils.findRequiredViewAsType(source, R.id.currency, "field 'currency'", TextView.class);
    target.amountToReturn = Utils.findRequiredViewAsType(source, R.id.return_amount_text, "field 'amountToReturn'", TextView.class);
    target.notesLayout = Utils.findRequiredViewAsType(source, R.id.nominals, "field 'notesLayout'", TableLayout.class);
    // Both buttons pass the clicked view itself, so onClick can switch on its id.
    view = Utils.findRequiredView(source, R.id.btn_confirm, "method 'onClick'");
    confirmButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onClick'");
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    PaymentCashReturnAmountFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.totalAmount = null;
    target.amountReceived = null;
    target.currency = null;
    target.amountToReturn = null;
    target.notesLayout = null;

    // Only the two buttons received listeners in the constructor, so only they are detached.
    confirmButtonView.setOnClickListener(null);
    confirmButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
