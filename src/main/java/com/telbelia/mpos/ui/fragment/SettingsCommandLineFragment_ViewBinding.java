/*
 * Links SettingsCommandLineFragment's annotated fields to views in its inflated layout and sends
 * button clicks to onEnterCommandClick. The fragment gets one instance from ButterKnife.bind in
 * onCreateView and calls unbind in onDestroyView. unbind clears those fields and the click
 * listener.
 */
package com.telbelia.mpos.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class SettingsCommandLineFragment_ViewBinding implements Unbinder {
    private SettingsCommandLineFragment target;

    private View enterCommandView;

    public SettingsCommandLineFragment_ViewBinding(final SettingsCommandLineFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is missing or the view has another type; the
        // string names the field in that error.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.lblNoActiveCommands = Utils.findRequiredViewAsType(source, R.id.lbl_no_active_command, "field 'lblNoActiveCommands'", TextView.class);
        target.inputCommandPrompt = Utils.findRequiredViewAsType(source, R.id.input_command_propt, "field 'inputCommandPrompt'", EditText.class);
        // The button view is kept in enterCommandView so unbind can detach its listener.
        view = Utils.findRequiredView(source, R.id.btn_enter_command, "field 'confirmButton' and method 'onEnterCommandClick'");
        target.confirmButton = Utils.castView(view, R.id.btn_enter_command, "field 'confirmButton'", Button.class);
        enterCommandView = view;
        // DebouncingOnClickListener filters rapid repeat clicks before calling doClick.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onEnterCommandClick();
            }
        });
    }

    @Override
    public void unbind() {
        SettingsCommandLineFragment target = this.target;
        // A second unbind throws, because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.lblNoActiveCommands = null;
        target.inputCommandPrompt = null;
        target.confirmButton = null;

        // Clearing the listener stops the button view from holding a reference to the fragment.
        enterCommandView.setOnClickListener(null);
        enterCommandView = null;
    }
}
