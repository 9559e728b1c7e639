/*
 * Binds the fragment's empty view, progress bar and event list by view id when constructed, and
 * clears those fields again on unbind. A missing view fails at binding time through the
 * required-view lookups, and a second unbind throws because the target has already been cleared.
 */
package com.telbelia.mpos.cloud;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class CloudSynchronizationSummaryFragment_ViewBinding implements Unbinder {

    private CloudSynchronizationSummaryFragment target;

    public CloudSynchronizationSummaryFragment_ViewBinding(CloudSynchronizationSummaryFragment target, View source) {
        this.target = target;

        target.emptyView = Utils.findRequiredView(source, android.R.id.empty, "field 'emptyView'");
        target.progressView = Utils.findRequiredView(source, R.id.progressBar, "field 'progressView'");
        target.listView = Utils.findRequiredViewAsType(source, R.id.list_transactions, "field 'listView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        CloudSynchronizationSummaryFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing the target first makes a repeated unbind hit the check above.
        this.target = null;

        target.emptyView = null;
        target.progressView = null;
        target.listView = null;
    }
}
