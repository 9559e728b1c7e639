/*
 * Looks up the fragment's annotated views by id in an inflated layout, assigns them to its fields,
 * and wires the checkbox and add button to onClick and onAddButtonClicked. The click listeners are
 * debouncing listeners, which filter out repeated taps. unbind clears the fields and both
 * listeners, and it may run only once.
 */
package com.telbelia.mpos.wizard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.CloudEmptyView;

import securetrading.mpos.trust.R;

public class WizardVATSettingsFragment_ViewBinding implements Unbinder {
  private WizardVATSettingsFragment target;

  private View vatTaxPayerView;

  private View addVatView;

  public WizardVATSettingsFragment_ViewBinding(final WizardVATSettingsFragment target,
      View source) {
    this.target = target;

    View view;
    target.vatItemsLayout = Utils.findRequiredViewAsType(source, R.id.vat_list_view, "field 'vatItemsLayout'", LinearLayout.class);
    target.vatLayout = Utils.findRequiredViewAsType(source, R.id.vat_layout, "field 'vatLayout'", ViewGroup.class);
    // The checkbox view is looked up once and used both as the vatTaxPayer field and as the click
    // source.
    view = Utils.findRequiredView(source, R.id.is_dph_payer_checkbox, "field 'vatTaxPayer' and method 'onClick'");
    target.vatTaxPayer = Utils.castView(view, R.id.is_dph_payer_checkbox, "field 'vatTaxPayer'", CheckedTextView.class);
    vatTaxPayerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.synchronizationInProgressLayout = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'synchronizationInProgressLayout'", CloudEmptyView.class);
    // Only found by id and kept as a plain View, since the fragment just toggles its visibility.
    target.cloudSynchronizedWarning = Utils.findRequiredView(source, R.id.warning_text, "field 'cloudSynchronizedWarning'");
    view = Utils.findRequiredView(source, R.id.action_add_vat, "method 'onAddButtonClicked'");
    addVatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddButtonClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    WizardVATSettingsFragment target = this.target;
    // A second unbind throws, because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vatItemsLayout = null;
    target.vatLayout = null;
    target.vatTaxPayer = null;
    target.synchronizationInProgressLayout = null;
    target.cloudSynchronizedWarning = null;

    // The listeners are removed so the views no longer hold the debouncing listeners, which call
    // back into the fragment.
    vatTaxPayerView.setOnClickListener(null);
    vatTaxPayerView = null;
    addVatView.setOnClickListener(null);
    addVatView = null;
  }
}
