/*
 * Connects a DiscountSwitch to its two child text views. The constructor looks up each required
 * view by id and type and stores it in the target's field, and unbind nulls those fields and the
 * target reference.
 */
package com.telbelia.mpos.overview;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class DiscountLayout$DiscountSwitch_ViewBinding implements Unbinder {
  private DiscountLayout.DiscountSwitch target;

  public DiscountLayout$DiscountSwitch_ViewBinding(DiscountLayout.DiscountSwitch target, View source) {
    this.target = target;

    target.relativeValue = Utils.findRequiredViewAsType(source, R.id.relative_value, "field 'relativeValue'", TextView.class);
    target.absoluteValue = Utils.findRequiredViewAsType(source, R.id.absolute_value, "field 'absoluteValue'", TextView.class);
  }

  @Override
  public void unbind() {
    DiscountLayout.DiscountSwitch target = this.target;
    // A second unbind finds the target already cleared and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.relativeValue = null;
    target.absoluteValue = null;
  }
}
