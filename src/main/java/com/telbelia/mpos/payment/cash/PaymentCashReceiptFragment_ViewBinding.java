/*
 * Connects the receipt fragment's fields to the views of its inflated layout and routes clicks on
 * the send button, print button and state bar to onSend, onPrint and onConfirm. The constructor
 * does every lookup and fails if a required id is missing or has the wrong type. unbind reverses
 * this by clearing the fields and listeners, and it can succeed only once.
 */
package com.telbelia.mpos.payment.cash;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.ReceiptView;

import securetrading.mpos.trust.R;

public class PaymentCashReceiptFragment_ViewBinding implements Unbinder {
  private PaymentCashReceiptFragment target;

  /**
   * The three clickable views are kept here so that unbind can still detach their listeners after
   * the fragment's own fields have been cleared.
   */
  private View sendButtonView;

  private View printButtonView;

  private View stateLayoutView;

  public PaymentCashReceiptFragment_ViewBinding(final PaymentCashReceiptFragment target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws when the id is absent from the layout, naming the field in the
    // message.
    target.priceTextView = Utils.findRequiredViewAsType(source, R.id.text_price, "field 'priceTextView'", TextView.class);
    target.receiptTextView = Utils.findRequiredViewAsType(source, R.id.receipt, "field 'receiptTextView'", ReceiptView.class);
    view = Utils.findRequiredView(source, R.id.btn_send_receipt, "field 'sendButton' and method 'onSend'");
    target.sendButton = view;
    sendButtonView = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // quick double tap calls onSend once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSend();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_print_receipt, "field 'printButton' and method 'onPrint'");
    target.printButton = view;
    printButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onPrint();
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_state, "field 'transactionStateLayout' and method 'onConfirm'");
    target.transactionStateLayout = view;
    stateLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onConfirm();
      }
    });
    target.transactionState = Utils.findRequiredViewAsType(source, R.id.lbl_state, "field 'transactionState'", TextView.class);
    target.transactionStateArrow = Utils.findRequiredView(source, R.id.ico_pay_right, "field 'transactionStateArrow'");
    target.transactionStateProgress = Utils.findRequiredView(source, R.id.loadingProgressBar, "field 'transactionStateProgress'");
    target.priceLayout = Utils.findRequiredView(source, R.id.price_wrapper, "field 'priceLayout'");
  }

  @Override
  public void unbind() {
    PaymentCashReceiptFragment target = this.target;
    // A second call throws because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.priceTextView = null;
    target.receiptTextView = null;
    target.sendButton = null;
    target.printButton = null;
    target.transactionStateLayout = null;
    target.transactionState = null;
    target.transactionStateArrow = null;
    target.transactionStateProgress = null;
    target.priceLayout = null;

    // Removing the listeners drops the anonymous listeners and their reference to the fragment, so
    // the views no longer call into it.
    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
    printButtonView.setOnClickListener(null);
    printButtonView = null;
    stateLayoutView.setOnClickListener(null);
    stateLayoutView = null;
  }
}
