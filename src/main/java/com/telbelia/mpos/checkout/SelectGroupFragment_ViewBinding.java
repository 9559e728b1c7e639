/*
 * Binds the fragment's two annotated view fields from the inflated layout and clears them again on
 * unbind. Each lookup fails if the view is missing or has a different type, and a second unbind
 * throws.
 */
package com.telbelia.mpos.checkout;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import butterknife.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

public final class SelectGroupFragment_ViewBinding implements Unbinder {
  private SelectGroupFragment target;

  public SelectGroupFragment_ViewBinding(SelectGroupFragment target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.groupList = Utils.findRequiredViewAsType(source, securetrading.mpos.trust.R.id.group_list,
        "field 'groupList'", AbsListView.class);
  }

  @Override public void unbind() {
    SelectGroupFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so any later unbind hits the check above.
    this.target = null;

    target.title = null;
    target.groupList = null;
  }
}
