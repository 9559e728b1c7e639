/*
 * Binds a PaymentButtons view to its layout: the buttons container, the warning text and the three
 * pay buttons. Each pay button gets a debounced click listener that calls onPayClick. unbind nulls
 * the fields and removes those listeners, and works only once.
 */
package com.telbelia.mpos.overview;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class PaymentButtons_ViewBinding implements Unbinder {
  private PaymentButtons target;

  /**
   * Kept so unbind can remove the click listeners from the same views.
   */
  private View payButton1View;
  private View payButton2View;
  private View payButton3View;

  public PaymentButtons_ViewBinding(final PaymentButtons target, View source) {
    this.target = target;

    target.buttonsLayout = Utils.findRequiredView(source, R.id.buttons_layout, "field 'buttonsLayout'");
    target.warningText = Utils.findRequiredViewAsType(source, R.id.warning_text, "field 'warningText'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_pay_1, "method 'onPayClick'");
    payButton1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_pay_2, "method 'onPayClick'");
    payButton2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_pay_3, "method 'onPayClick'");
    payButton3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPayClick(p0);
      }
    });
    // The array order gives buttons[2] as btn_pay_3, the button updateButtons turns into the
    // overflow entry.
    target.buttons = Utils.arrayFilteringNull(Utils.<Button>findRequiredViewAsType(source, R.id.btn_pay_1, "field 'buttons'", Button.class), Utils.<Button>findRequiredViewAsType(source, R.id.btn_pay_2, "field 'buttons'", Button.class), Utils.<Button>findRequiredViewAsType(source, R.id.btn_pay_3, "field 'buttons'", Button.class));
  }

  @Override
  public void unbind() {
    PaymentButtons target = this.target;
    // A second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buttonsLayout = null;
    target.warningText = null;
    target.buttons = null;

    // Each click listener is removed before its view reference is dropped.
    payButton1View.setOnClickListener(null);
    payButton1View = null;
    payButton2View.setOnClickListener(null);
    payButton2View = null;
    payButton3View.setOnClickListener(null);
    payButton3View = null;
  }
}
