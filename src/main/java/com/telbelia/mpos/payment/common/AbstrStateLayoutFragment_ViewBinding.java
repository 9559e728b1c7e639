/*
 * Binds the six AbstrStateLayoutFragment views by id from an inflated view and nulls them again on
 * unbind. ButterKnife's required lookups fail with the field name when an id is missing.
 * TransactionStateFragment_ViewBinding extends it, calling this constructor first and this unbind
 * last.
 */
package com.telbelia.mpos.payment.common;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class AbstrStateLayoutFragment_ViewBinding implements Unbinder {
  private AbstrStateLayoutFragment target;

  public AbstrStateLayoutFragment_ViewBinding(AbstrStateLayoutFragment target, View source) {
    this.target = target;

    target.price = Utils.findRequiredViewAsType(source, R.id.text_price, "field 'price'", TextView.class);
    target.stateLine = Utils.findRequiredView(source, R.id.layout_state, "field 'stateLine'");
    target.stateLabel = Utils.findRequiredViewAsType(source, R.id.lbl_state, "field 'stateLabel'", TextView.class);
    target.rightArrow = Utils.findRequiredView(source, R.id.ico_pay_right, "field 'rightArrow'");
    target.rightProgressBar = Utils.findRequiredView(source, R.id.loadingProgressBar, "field 'rightProgressBar'");
    target.priceLine = Utils.findRequiredView(source, R.id.price_wrapper, "field 'priceLine'");
  }

  @Override
  public void unbind() {
    AbstrStateLayoutFragment target = this.target;
    // A second unbind throws, so each binding is cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.price = null;
    target.stateLine = null;
    target.stateLabel = null;
    target.rightArrow = null;
    target.rightProgressBar = null;
    target.priceLine = null;
  }
}
