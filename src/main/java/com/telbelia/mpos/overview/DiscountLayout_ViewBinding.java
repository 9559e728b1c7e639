/*
 * Binds a DiscountLayout to its edit text and switch. The constructor finds each required child by
 * id, checks its type and assigns it to the target field, and unbind clears those fields and the
 * target, throwing if it is called a second time.
 */
package com.telbelia.mpos.overview;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class DiscountLayout_ViewBinding implements Unbinder {
  private DiscountLayout target;

  public DiscountLayout_ViewBinding(DiscountLayout target, View source) {
    this.target = target;

    // The quoted field name goes into the error thrown when the view is missing or has another
    // type.
    target.discountEditText = Utils.findRequiredViewAsType(source, R.id.discount_edit_text, "field 'discountEditText'", DiscountEditText.class);
    target.discountSwitch = Utils.findRequiredViewAsType(source, R.id.discount_type, "field 'discountSwitch'", DiscountLayout.DiscountSwitch.class);
  }

  @Override
  public void unbind() {
    DiscountLayout target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.discountEditText = null;
    target.discountSwitch = null;
  }
}
