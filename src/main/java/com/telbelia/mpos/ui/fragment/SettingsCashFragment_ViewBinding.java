/*
 * Connects SettingsCashFragment's fields and its click handler to views in the inflated layout.
 * The constructor looks up each required view by id, checking its type where a specific one is
 * needed. Clicks on the checkbox go through a debouncing listener to the fragment's onClick.
 * unbind clears every field and the listener, and it can run only once.
 */
package com.telbelia.mpos.ui.fragment;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.NestedListView;

import securetrading.mpos.trust.R;

public class SettingsCashFragment_ViewBinding implements Unbinder {
    private SettingsCashFragment target;

    /**
     * Kept only so unbind can detach the click listener from the same view.
     */
    private View cashEnabledCheckboxView;

    public SettingsCashFragment_ViewBinding(final SettingsCashFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the layout lacks the id; the description names the field and
        // method that needed it.
        view = Utils.findRequiredView(source, R.id.is_cash_enabled_checkbox, "field 'cashEnabledCheckbox' and method 'onClick'");
        target.cashEnabledCheckbox = Utils.castView(view, R.id.is_cash_enabled_checkbox, "field 'cashEnabledCheckbox'", CheckedTextView.class);
        cashEnabledCheckboxView = view;
        // The debouncing listener suppresses rapid repeat clicks, so a quick double tap does not
        // toggle the cash setting twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClick(clickedView);
            }
        });
        target.forceCashSpacer = Utils.findRequiredView(source, R.id.force_cash_spacer, "field 'forceCashSpacer'");
        target.cashNominalsDescription = Utils.findRequiredView(source, R.id.cash_nominals_description, "field 'cashNominalsDescription'");
        target.nominalScrollView = Utils.findRequiredViewAsType(source, R.id.nominals_scrollview, "field 'nominalScrollView'", ScrollView.class);
        target.currenciesLayout = Utils.findRequiredViewAsType(source, R.id.currencies, "field 'currenciesLayout'", NestedListView.class);
    }

    @Override
    public void unbind() {
        SettingsCashFragment target = this.target;
        // target is set to null before the fields are cleared, so a second unbind throws instead
        // of running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.cashEnabledCheckbox = null;
        target.forceCashSpacer = null;
        target.cashNominalsDescription = null;
        target.nominalScrollView = null;
        target.currenciesLayout = null;

        // Removing the listener stops later clicks from reaching a fragment whose fields are now
        // null.
        cashEnabledCheckboxView.setOnClickListener(null);
        cashEnabledCheckboxView = null;
    }
}
