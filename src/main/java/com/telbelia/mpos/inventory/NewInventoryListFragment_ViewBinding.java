/*
 * Assigns the list fragment's grid and empty view from the inflated layout and nulls them again in
 * unbind. A second unbind throws IllegalStateException.
 */
package com.telbelia.mpos.inventory;

import android.view.View;
import android.widget.GridView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.CloudEmptyView;

import securetrading.mpos.trust.R;

public class NewInventoryListFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which marks the bindings as already cleared.
   */
  private NewInventoryListFragment target;

  public NewInventoryListFragment_ViewBinding(NewInventoryListFragment target, View source) {
    this.target = target;

    target.gridView = Utils.findRequiredViewAsType(source, R.id.items_list_gridview, "field 'gridView'", GridView.class);
    target.emptyLayout = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'emptyLayout'", CloudEmptyView.class);
  }

  @Override
  public void unbind() {
    NewInventoryListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gridView = null;
    target.emptyLayout = null;
  }
}
