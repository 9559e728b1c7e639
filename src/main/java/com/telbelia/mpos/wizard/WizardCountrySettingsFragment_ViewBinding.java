/*
 * Binds the five views of WizardCountrySettingsFragment into its fields. None of them gets a
 * listener, so unbind only clears the fields and forgets the target, and it throws if called a
 * second time. Each lookup fails with the quoted field name if the layout lacks that id, and the
 * typed lookups also fail when the view is not of the stated class.
 */
package com.telbelia.mpos.wizard;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.CloudEmptyView;

import securetrading.mpos.trust.R;

public class WizardCountrySettingsFragment_ViewBinding implements Unbinder {
  private WizardCountrySettingsFragment target;

  public WizardCountrySettingsFragment_ViewBinding(WizardCountrySettingsFragment target,
      View source) {
    this.target = target;

    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.countriesRadioGroup = Utils.findRequiredViewAsType(source, R.id.countries_group, "field 'countriesRadioGroup'", RadioGroup.class);
    target.warningText = Utils.findRequiredView(source, R.id.warning_text, "field 'warningText'");
    target.cloudSynchronizedWarning = Utils.findRequiredView(source, R.id.cloud_warning_text, "field 'cloudSynchronizedWarning'");
    target.synchronizationInProgressLayout = Utils.findRequiredViewAsType(source, android.R.id.empty, "field 'synchronizationInProgressLayout'", CloudEmptyView.class);
  }

  @Override
  public void unbind() {
    WizardCountrySettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so any later unbind sees null and throws.
    this.target = null;

    target.scrollView = null;
    target.countriesRadioGroup = null;
    target.warningText = null;
    target.cloudSynchronizedWarning = null;
    target.synchronizationInProgressLayout = null;
  }
}
