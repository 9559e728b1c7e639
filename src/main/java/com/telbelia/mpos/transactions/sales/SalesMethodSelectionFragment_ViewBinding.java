/*
 * Connects the fragment's title and groupList fields to views found by id under the given root
 * view, and disconnects them on unbind.
 */
package com.telbelia.mpos.transactions.sales;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import securetrading.mpos.trust.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SalesMethodSelectionFragment_ViewBinding implements Unbinder {
  private SalesMethodSelectionFragment target;

  /**
   * Each lookup throws an exception naming the field if the id is missing or the view is of
   * another type.
   */
  public SalesMethodSelectionFragment_ViewBinding(SalesMethodSelectionFragment target,
      View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.groupList = Utils.findRequiredViewAsType(source, securetrading.mpos.trust.R.id.group_list,
        "field 'groupList'", AbsListView.class);
  }

  /**
   * The target is cleared first, so a second call throws IllegalStateException instead of clearing
   * the fields twice.
   */
  @Override
  public void unbind() {
    SalesMethodSelectionFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.groupList = null;
  }
}
