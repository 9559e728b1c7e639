/*
 * Binds WizardLanguageSettingsFragment's language radio group into its field and clears it on
 * unbind. The lookup fails if the layout lacks that id or the view is not a RadioGroup, and a
 * second unbind throws.
 */
package com.telbelia.mpos.wizard;

import android.view.View;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class WizardLanguageSettingsFragment_ViewBinding implements Unbinder {
  private WizardLanguageSettingsFragment target;

  public WizardLanguageSettingsFragment_ViewBinding(WizardLanguageSettingsFragment target,
      View source) {
    this.target = target;

    target.languagesRadioGroup = Utils.findRequiredViewAsType(source, R.id.language_group, "field 'languagesRadioGroup'", RadioGroup.class);
  }

  @Override
  public void unbind() {
    WizardLanguageSettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.languagesRadioGroup = null;
  }
}
