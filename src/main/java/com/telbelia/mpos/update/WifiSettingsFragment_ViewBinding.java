/*
 * Binds WifiSettingsFragment's message, password and two button views by id, wires btn_one clicks
 * to onStartUpdateClicked, and undoes both in unbind.
 */
package com.telbelia.mpos.update;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class WifiSettingsFragment_ViewBinding implements Unbinder {

    private WifiSettingsFragment target;

    private View confirmView;

    public WifiSettingsFragment_ViewBinding(final WifiSettingsFragment target, View source) {
        this.target = target;

        target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
        target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);

        // The button is found once as a plain View and then cast for the field, so the same object
        // receives the click listener and is kept for unbind.
        View btn_one = Utils.findRequiredView(source, R.id.btn_one, "field 'confirmButton' and method 'onStartUpdateClicked'");
        target.confirmButton = Utils.castView(btn_one, R.id.btn_one, "field 'confirmButton'", TextView.class);
        confirmView = btn_one;
        // DebouncingOnClickListener drops rapid repeat clicks, so a double tap does not send two
        // startWifiUpdate calls.
        btn_one.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View doneView) {
                target.onStartUpdateClicked();
            }
        });

        target.secondButton = Utils.findRequiredViewAsType(source, R.id.btn_two, "field 'secondButton'", TextView.class);
    }

    @Override
    public void unbind() {
        WifiSettingsFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.message = null;
        target.password = null;
        target.confirmButton = null;
        target.secondButton = null;

        // The listener is removed so that the button no longer calls into the fragment after its
        // fields are cleared.
        confirmView.setOnClickListener(null);
        confirmView = null;
    }
}
