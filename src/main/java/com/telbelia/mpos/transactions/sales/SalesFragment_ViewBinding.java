package com.telbelia.mpos.transactions.sales;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

/**
 * Called by ButterKnife.bind in SalesFragment.onCreateView to assign the progress bar, content
 * view and sales layout, throwing if any id is missing. unbind nulls the three fields; calling it
 * a second time throws IllegalStateException because the target has already been cleared.
 */
public class SalesFragment_ViewBinding implements Unbinder {
  private SalesFragment target;

  public SalesFragment_ViewBinding(SalesFragment target, View source) {
    this.target = target;

    target.progressBar = Utils.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.contentScrollView = Utils.findRequiredView(source, R.id.layout_statistics, "field 'contentScrollView'");
    target.salesLayout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'salesLayout'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    SalesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.contentScrollView = null;
    target.salesLayout = null;
  }
}
