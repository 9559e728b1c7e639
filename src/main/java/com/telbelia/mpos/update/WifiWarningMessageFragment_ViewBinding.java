/*
 * Binds WifiWarningMessageFragment's WebView and two buttons by id, wires btn_one clicks to
 * onConfirmButtonClicked, and undoes both in unbind.
 */
package com.telbelia.mpos.update;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class WifiWarningMessageFragment_ViewBinding implements Unbinder {

    private WifiWarningMessageFragment target;

    private View confirmView;

    public WifiWarningMessageFragment_ViewBinding(final WifiWarningMessageFragment target, View source) {
        this.target = target;

        target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", WebView.class);

        // Found once as a View, cast for the field and kept in confirmView so that unbind can
        // remove its listener.
        View btn_one = Utils.findRequiredView(source, R.id.btn_one,
                "field 'confirmButton' and method 'onConfirmButtonClicked'");
        target.confirmButton = Utils.castView(btn_one, R.id.btn_one, "field 'confirmButton'", TextView.class);
        confirmView = btn_one;
        // The debouncing listener drops rapid repeat clicks, so a double tap does not call
        // finishUpdate twice.
        btn_one.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View doneView) {
                target.onConfirmButtonClicked();
            }
        });

        // Bound as a plain View, because the fragment only hides it.
        target.secondButton = Utils.findRequiredView(source, R.id.btn_two, "field 'secondButton'");
    }

    @Override
    public void unbind() {
        WifiWarningMessageFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.webView = null;
        target.confirmButton = null;
        target.secondButton = null;

        // The listener is detached so that the button cannot call into the fragment after
        // unbinding.
        confirmView.setOnClickListener(null);
        confirmView = null;
    }
}
