/*
 * Fills the section's titleView from the standard title id in the source view, and fails when that
 * view is absent or not a TextView. unbind clears the field and throws if called a second time.
 */
package com.telbelia.mpos.transactions.history;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class TransactionDetailSectionView_ViewBinding implements Unbinder {
  private TransactionDetailSectionView target;

  public TransactionDetailSectionView_ViewBinding(TransactionDetailSectionView target, View source) {
    this.target = target;

    target.titleView = Utils.findRequiredViewAsType(source, android.R.id.title, "field 'titleView'", TextView.class);
  }

  @Override
  public void unbind() {
    TransactionDetailSectionView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
  }
}
