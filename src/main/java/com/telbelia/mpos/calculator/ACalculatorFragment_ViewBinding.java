/*
 * Binds the confirm button of the calculator layout to ACalculatorFragment, both as the
 * confirmButton field and as the trigger for confirmAction; unbind undoes both.
 */
package com.telbelia.mpos.calculator;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class ACalculatorFragment_ViewBinding implements Unbinder {
  private ACalculatorFragment target;

  private View confirmButtonView;

  public ACalculatorFragment_ViewBinding(final ACalculatorFragment target, View source) {
    this.target = target;

    // One lookup serves both the field and the click handler; castView then checks that the view
    // is a Button and fails with an error naming the field if it is not.
    View view = Utils.findRequiredView(source, R.id.btn_confirm, "field 'confirmButton' and method 'confirmAction'");
    target.confirmButton = Utils.castView(view, R.id.btn_confirm, "field 'confirmButton'", Button.class);
    confirmButtonView = view;
    // Debounced so that a quick double tap does not call confirmAction twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmAction();
      }
    });
  }

  @Override
  public void unbind() {
    ACalculatorFragment target = this.target;
    // Unbinding a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.confirmButton = null;

    confirmButtonView.setOnClickListener(null);
    confirmButtonView = null;
  }
}
