/*
 * Extends the base binding to also bind the unknown-state buttons, the repeat button and the
 * message view of TransactionStateFragment, and routes clicks on four views to its onClick. Each
 * listener is a DebouncingOnClickListener, which drops clicks that arrive in quick succession. The
 * clicked views are kept in fields so that unbind can detach their listeners.
 */
package com.telbelia.mpos.payment.common;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class TransactionStateFragment_ViewBinding extends AbstrStateLayoutFragment_ViewBinding {
  private TransactionStateFragment target;

  private View repeatButton;

  private View stateLineView;

  private View showContactsButton;

  private View duplicateButton;

  public TransactionStateFragment_ViewBinding(final TransactionStateFragment target,
      View source) {
    // The base binds first, so stateLine and the other base fields are set before any click can
    // reach onClick.
    super(target, source);

    this.target = target;

    target.unknownStateButtons = Utils.findRequiredView(source, R.id.unknown_state_buttons_layout, "field 'unknownStateButtons'");
    View view;
    // The repeat button is both a field and a click target, so it is stored in two places.
    view = Utils.findRequiredView(source, R.id.btn_payment_repeat, "field 'repeatPaymentButton' and method 'onClick'");
    target.repeatPaymentButton = view;
    repeatButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.messageView = Utils.findRequiredViewAsType(source, R.id.message, "field 'messageView'", TextView.class);
    // The base already binds layout_state as stateLine; here only its listener is added, which
    // lets onClick match it by reference.
    view = Utils.findRequiredView(source, R.id.layout_state, "method 'onClick'");
    stateLineView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.show_contacts_btn, "method 'onClick'");
    showContactsButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.receipt_duplicate_btn, "method 'onClick'");
    duplicateButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    TransactionStateFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.unknownStateButtons = null;
    target.repeatPaymentButton = null;
    target.messageView = null;

    // Detaching the listeners stops the views from calling into the fragment after unbind.
    repeatButton.setOnClickListener(null);
    repeatButton = null;
    stateLineView.setOnClickListener(null);
    stateLineView = null;
    showContactsButton.setOnClickListener(null);
    showContactsButton = null;
    duplicateButton.setOnClickListener(null);
    duplicateButton = null;

    // The base fields are cleared after this class's own.
    super.unbind();
  }
}
