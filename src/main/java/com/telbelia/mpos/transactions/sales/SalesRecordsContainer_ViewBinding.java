/*
 * Assigns the container's headline and more fields from views found by id under the source view,
 * and sets them to null on unbind; a second unbind throws IllegalStateException.
 */
package com.telbelia.mpos.transactions.sales;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class SalesRecordsContainer_ViewBinding implements Unbinder {
  private SalesRecordsContainer target;

  public SalesRecordsContainer_ViewBinding(SalesRecordsContainer target, View source) {
    this.target = target;

    target.headline = Utils.findRequiredViewAsType(source, R.id.headline, "field 'headline'", TextView.class);
    // more is looked up as a plain View, so any view type is accepted for it.
    target.more = Utils.findRequiredView(source, R.id.more, "field 'more'");
  }

  @Override
  public void unbind() {
    SalesRecordsContainer target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headline = null;
    target.more = null;
  }
}
