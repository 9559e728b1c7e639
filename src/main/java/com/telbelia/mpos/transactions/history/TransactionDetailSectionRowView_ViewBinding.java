/*
 * Assigns the row's title and value fields from the two standard text ids in the given source
 * view. The lookup fails if either view is missing or is not a TextView.
 */
package com.telbelia.mpos.transactions.history;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class TransactionDetailSectionRowView_ViewBinding implements Unbinder {
  private TransactionDetailSectionRowView target;

  public TransactionDetailSectionRowView_ViewBinding(TransactionDetailSectionRowView target, View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'title'", TextView.class);
    target.value = Utils.findRequiredViewAsType(source, android.R.id.text2, "field 'value'", TextView.class);
  }

  @Override
  public void unbind() {
    TransactionDetailSectionRowView target = this.target;
    // Unbinding works only once: the target is cleared before the fields, so a second call throws
    // instead of touching the row again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.value = null;
  }
}
