/*
 * Binds SalesActivity's sliding panel and cover view from the inflated layout after the base
 * binding, throwing through Utils if either id is missing. unbind nulls both fields and then the
 * base bindings; a second call throws IllegalStateException because the target has already been
 * cleared.
 */
package com.telbelia.mpos.transactions.sales;

import android.view.View;

import butterknife.internal.Utils;

import com.telbelia.mpos.ui.activity.BaseActivity_ViewBinding;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import securetrading.mpos.trust.R;

public class SalesActivity_ViewBinding extends BaseActivity_ViewBinding {
  private SalesActivity target;

  public SalesActivity_ViewBinding(SalesActivity target, View source) {
    super(target, source);

    this.target = target;

    target.slidingUpPanel = Utils.findRequiredViewAsType(source, R.id.sliding_layout, "field 'slidingUpPanel'", SlidingUpPanelLayout.class);
    target.api14ActionBarCoverView = Utils.findRequiredView(source, R.id.api14_do_not_cover, "field 'api14ActionBarCoverView'");
  }

  @Override
  public void unbind() {
    SalesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.slidingUpPanel = null;
    target.api14ActionBarCoverView = null;

    super.unbind();
  }
}
