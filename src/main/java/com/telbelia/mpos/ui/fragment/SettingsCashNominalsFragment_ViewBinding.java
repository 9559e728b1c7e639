/*
 * Binds SettingsCashNominalsFragment's list view and add button from the inflated layout by id,
 * failing if either is missing or of the wrong type. unbind clears both fields and may run only
 * once. No click listener is attached here, because the fragment sets its own in setupListeners.
 */
package com.telbelia.mpos.ui.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class SettingsCashNominalsFragment_ViewBinding implements Unbinder {
    private SettingsCashNominalsFragment target;

    public SettingsCashNominalsFragment_ViewBinding(SettingsCashNominalsFragment target, View source) {
        this.target = target;

        target.nominalsLayout = Utils.findRequiredViewAsType(source, R.id.nominals_list_view, "field 'nominalsLayout'", ListView.class);
        target.addNominalBtn = Utils.findRequiredViewAsType(source, R.id.add_nominal, "field 'addNominalBtn'", TextView.class);
    }

    @Override
    public void unbind() {
        SettingsCashNominalsFragment target = this.target;
        // target is cleared before the fields, so a repeated unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.nominalsLayout = null;
        target.addNominalBtn = null;

    }
}
