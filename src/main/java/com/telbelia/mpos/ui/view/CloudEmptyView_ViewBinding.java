/*
 * Connects CloudEmptyView's two annotated fields to their views: the constructor looks up both
 * required views by id and type, and unbind clears them.
 */
package com.telbelia.mpos.ui.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class CloudEmptyView_ViewBinding implements Unbinder {
    private CloudEmptyView target;

    public CloudEmptyView_ViewBinding(CloudEmptyView target, View source) {
        this.target = target;

        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.message = Utils.findRequiredViewAsType(source, R.id.text_description, "field 'message'", TextView.class);
    }

    @Override
    public void unbind() {
        CloudEmptyView target = this.target;
        // A second unbind call throws, because the first one already nulled the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.progressBar = null;
        target.message = null;
    }
}
