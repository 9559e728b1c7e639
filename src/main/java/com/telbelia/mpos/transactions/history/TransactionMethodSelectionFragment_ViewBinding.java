package com.telbelia.mpos.transactions.history;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Binds the fragment's title and group list from the given root view; each lookup fails at once if
 * the view is missing or has the wrong type.
 */
public class TransactionMethodSelectionFragment_ViewBinding implements Unbinder
{
    private TransactionMethodSelectionFragment target;

    public TransactionMethodSelectionFragment_ViewBinding(TransactionMethodSelectionFragment target,
            View source)
    {
        this.target = target;
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.groupList = Utils.findRequiredViewAsType(source, securetrading.mpos.trust.R.id.group_list,
                "field 'groupList'", ListView.class);
    }

    @Override
    public void unbind()
    {
        TransactionMethodSelectionFragment target = this.target;
        // Unbinding may happen only once; a second call throws, because the target reference has
        // already been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.title = null;
        target.groupList = null;
    }
}
