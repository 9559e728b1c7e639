/*
 * Butter Knife view binding for TransactionsListFragment. The constructor finds the list and
 * empty-text views under the given root and stores them in the fragment's fields, and it fails if
 * either id is absent. unbind sets those fields back to null.
 */
package com.telbelia.mpos.transactions.history;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class TransactionsListFragment_ViewBinding implements Unbinder {
  private TransactionsListFragment target;

  public TransactionsListFragment_ViewBinding(TransactionsListFragment target, View source) {
    this.target = target;

    target.transactionListView = Utils.findRequiredViewAsType(source, R.id.list_transactions, "field 'transactionListView'", ListView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'emptyView'", TextView.class);
  }

  @Override
  public void unbind() {
    TransactionsListFragment target = this.target;
    // The target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.transactionListView = null;
    target.emptyView = null;
  }
}
