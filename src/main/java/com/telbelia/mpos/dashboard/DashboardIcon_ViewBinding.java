/*
 * Assigns DashboardIcon's image and label fields from the views with those ids under source, and
 * nulls them on unbind. A second unbind throws IllegalStateException, and a missing or mistyped id
 * makes findRequiredViewAsType fail during construction.
 */
package com.telbelia.mpos.dashboard;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class DashboardIcon_ViewBinding implements Unbinder {

    private DashboardIcon target;

    public DashboardIcon_ViewBinding(DashboardIcon target, View source) {
        this.target = target;

        target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
        target.textView = Utils.findRequiredViewAsType(source, R.id.label, "field 'textView'", TextView.class);
    }

    @Override
    public void unbind() {
        DashboardIcon target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.imageView = null;
        target.textView = null;
    }
}
