/*
 * Wires the two update-method buttons of SelectUpdateMethodFragment to its onClick handler. No
 * fields are bound, only listeners, and unbind removes them.
 */
package com.telbelia.mpos.update;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class SelectUpdateMethodFragment_ViewBinding implements Unbinder {
    private SelectUpdateMethodFragment target;

    private View bluetoothView;

    private View wifiView;

    public SelectUpdateMethodFragment_ViewBinding(final SelectUpdateMethodFragment target, View source) {
        this.target = target;

        View view;
        // The description string is only used in the exception raised when the bluetooth view is
        // absent from the layout.
        view = Utils.findRequiredView(source, R.id.bluetooth, "method 'onClick'");
        bluetoothView = view;
        // The debouncing listener ignores a click that follows another too closely, so a double
        // tap does not start two updates.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.wifi, "method 'onClick'");
        wifiView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClick(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        SelectUpdateMethodFragment target = this.target;
        // Unbinding twice fails, since target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        bluetoothView.setOnClickListener(null);
        bluetoothView = null;
        wifiView.setOnClickListener(null);
        wifiView = null;
    }
}
