/*
 * Wires a PaymentMcmFragment to its inflated layout. The constructor looks up each view by id,
 * casts it to the expected widget type and stores it in the fragment's fields, and routes clicks
 * on the repeat-payment button to the fragment's onButton. unbind may be called once; afterwards
 * the fragment's view fields are null and the button no longer holds a listener that refers to the
 * fragment.
 */
package com.telbelia.mpos.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class PaymentMcmFragment_ViewBinding implements Unbinder {
  private PaymentMcmFragment target;

  /**
   * Kept only so unbind can detach the click listener; the fragment's own field is cleared
   * separately.
   */
  private View repeatPaymentView;

  public PaymentMcmFragment_ViewBinding(final PaymentMcmFragment target, View source) {
    this.target = target;

    View view;
    target.qrImage = Utils.findRequiredViewAsType(source, R.id.image_qr, "field 'qrImage'", ImageView.class);
    target.trId = Utils.findRequiredViewAsType(source, R.id.text_transaction_id, "field 'trId'", TextView.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.text_price, "field 'price'", TextView.class);
    target.state = Utils.findRequiredViewAsType(source, R.id.lbl_state, "field 'state'", TextView.class);
    target.stateLayout = Utils.findRequiredViewAsType(source, R.id.layout_state, "field 'stateLayout'", LinearLayout.class);
    target.right = Utils.findRequiredViewAsType(source, R.id.ico_pay_right, "field 'right'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.loadingProgressBar, "field 'progressBar'", ProgressBar.class);
    // A missing id or a wrong widget type makes these lookups throw at bind time, with the quoted
    // field name in the message.
    view = Utils.findRequiredView(source, R.id.btn_payment_repeat, "field 'repeatPayment' and method 'onButton'");
    target.repeatPayment = Utils.castView(view, R.id.btn_payment_repeat, "field 'repeatPayment'", Button.class);
    repeatPaymentView = view;
    // Clicks go through a debouncing listener, so a burst of rapid taps does not all reach
    // onButton.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onButton(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    PaymentMcmFragment target = this.target;
    // Clearing target first makes a second unbind call fail here instead of touching fields that
    // are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.qrImage = null;
    target.trId = null;
    target.price = null;
    target.state = null;
    target.stateLayout = null;
    target.right = null;
    target.progressBar = null;
    target.repeatPayment = null;

    repeatPaymentView.setOnClickListener(null);
    repeatPaymentView = null;
  }
}
