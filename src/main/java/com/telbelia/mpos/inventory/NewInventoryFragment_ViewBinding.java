/*
 * Binds NewInventoryFragment's sliding panel field to the R.id.sliding_layout view under the given
 * root and clears it again on unbind. A second unbind throws, because the first unbind nulls the
 * target reference.
 */
package com.telbelia.mpos.inventory;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import securetrading.mpos.trust.R;

public class NewInventoryFragment_ViewBinding implements Unbinder {
  private NewInventoryFragment target;

  public NewInventoryFragment_ViewBinding(NewInventoryFragment target, View source) {
    this.target = target;

    target.slidingUpPanel = Utils.findRequiredViewAsType(source, R.id.sliding_layout, "field 'slidingUpPanel'", SlidingUpPanelLayout.class);
  }

  @Override
  public void unbind() {
    NewInventoryFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.slidingUpPanel = null;
  }
}
