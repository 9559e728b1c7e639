/*
 * Connects DashboardFragment's six view fields to the views with matching ids under source, and
 * clears them again on unbind. Utils.findRequiredViewAsType fails when an id is missing or its
 * view has a different type, naming the field in its message.
 */
package com.telbelia.mpos.dashboard;

import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class DashboardFragment_ViewBinding implements Unbinder {

    private DashboardFragment target;

    public DashboardFragment_ViewBinding(DashboardFragment target, View source) {
        this.target = target;

        target.row1 = Utils.findRequiredViewAsType(source, R.id.dashboard_grid_1, "field 'row1'", TableRow.class);
        target.row2 = Utils.findRequiredViewAsType(source, R.id.dashboard_grid_2, "field 'row2'", TableRow.class);
        target.warningText = Utils.findRequiredViewAsType(source, R.id.warning_text, "field 'warningText'", TextView.class);
        target.warningText2 = Utils.findRequiredViewAsType(source, R.id.warning_text2, "field 'warningText2'", TextView.class);
        target.poweredLabel = Utils
                .findRequiredViewAsType(source, R.id.labelPoweredByAevi, "field 'poweredLabel'", TextView.class);
        target.welcomeLabel = Utils.findRequiredViewAsType(source, R.id.labelWelcome, "field 'welcomeLabel'", TextView.class);
    }

    @Override
    public void unbind() {
        DashboardFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.row1 = null;
        target.row2 = null;
        target.warningText = null;
        target.warningText2 = null;
        target.poweredLabel = null;
        target.welcomeLabel = null;
    }
}
