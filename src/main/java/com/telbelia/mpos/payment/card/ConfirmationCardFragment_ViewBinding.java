/*
 * Wires ConfirmationCardFragment to its layout after the parent binding has run. The constructor
 * fills the message field and sends debounced clicks on both buttons to onClick(). unbind()
 * releases everything in reverse, parent last, and throws if called twice.
 */
package com.telbelia.mpos.payment.card;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.payment.common.AbstrStateLayoutFragment_ViewBinding;

import securetrading.mpos.trust.R;

public class ConfirmationCardFragment_ViewBinding extends AbstrStateLayoutFragment_ViewBinding {
  private ConfirmationCardFragment target;

  private View btnNoView;

  private View btnYesView;

  public ConfirmationCardFragment_ViewBinding(final ConfirmationCardFragment target, View source) {
    super(target, source);

    this.target = target;

    target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
    View view;
    // One view variable is reused, so each button is kept in btnYesView or btnNoView for unbind()
    // to detach its listener.
    view = Utils.findRequiredView(source, R.id.btn_yes, "method 'onClick'");
    btnYesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_no, "method 'onClick'");
    btnNoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    ConfirmationCardFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.message = null;

    btnYesView.setOnClickListener(null);
    btnYesView = null;
    btnNoView.setOnClickListener(null);
    btnNoView = null;

    super.unbind();
  }
}
