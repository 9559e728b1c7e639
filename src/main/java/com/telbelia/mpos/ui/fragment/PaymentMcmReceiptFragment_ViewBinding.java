/*
 * Connects a PaymentMcmReceiptFragment to its inflated layout. Each looked-up view is stored in
 * the fragment's fields, and clicks on the state layout, the send-receipt button and the
 * print-receipt button are routed to the fragment's single onButton handler, which tells them
 * apart by view id. The three clickable views are also kept here so that unbind can remove their
 * listeners after nulling the fragment's fields; unbind may be called once.
 */
package com.telbelia.mpos.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.ReceiptView;

import securetrading.mpos.trust.R;

public class PaymentMcmReceiptFragment_ViewBinding implements Unbinder {
  private PaymentMcmReceiptFragment target;

  /**
   * These three fields hold the clickable views only until unbind detaches their listeners.
   */
  private View stateLayoutView;

  private View sendReceiptView;

  private View printReceiptView;

  public PaymentMcmReceiptFragment_ViewBinding(final PaymentMcmReceiptFragment target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws at bind time if the layout lacks the id or the view has another
    // type, and the message names the field.
    target.receipt = Utils.findRequiredViewAsType(source, R.id.receipt, "field 'receipt'", ReceiptView.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.text_price, "field 'price'", TextView.class);
    target.state = Utils.findRequiredViewAsType(source, R.id.lbl_state, "field 'state'", TextView.class);
    // The state layout is both a field and a click target, so it is found once and then cast.
    view = Utils.findRequiredView(source, R.id.layout_state, "field 'stateLayout' and method 'onButton'");
    target.stateLayout = Utils.castView(view, R.id.layout_state, "field 'stateLayout'", LinearLayout.class);
    stateLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButton(clicked);
      }
    });
    target.right = Utils.findRequiredViewAsType(source, R.id.ico_pay_right, "field 'right'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.loadingProgressBar, "field 'progressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btn_send_receipt, "field 'sendReceipt' and method 'onButton'");
    // sendReceipt and printReceipt are plain View fields, so no cast is needed.
    target.sendReceipt = view;
    sendReceiptView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButton(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_print_receipt, "field 'printReceipt' and method 'onButton'");
    target.printReceipt = view;
    printReceiptView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButton(clicked);
      }
    });
    // priceLayout is only a field, so there is no listener to remove later.
    target.priceLayout = Utils.findRequiredView(source, R.id.price_wrapper, "field 'priceLayout'");
  }

  @Override
  public void unbind() {
    PaymentMcmReceiptFragment target = this.target;
    // A second unbind fails here because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.receipt = null;
    target.price = null;
    target.state = null;
    target.stateLayout = null;
    target.right = null;
    target.progressBar = null;
    target.sendReceipt = null;
    target.printReceipt = null;
    target.priceLayout = null;

    stateLayoutView.setOnClickListener(null);
    stateLayoutView = null;
    sendReceiptView.setOnClickListener(null);
    sendReceiptView = null;
    printReceiptView.setOnClickListener(null);
    printReceiptView = null;
  }
}
