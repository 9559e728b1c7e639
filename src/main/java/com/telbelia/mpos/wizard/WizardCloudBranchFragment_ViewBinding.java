/*
 * Connects the views of WizardCloudBranchFragment's layout to its fields and sends clicks on the
 * load and try-again buttons to its handler methods, in the usual ButterKnife binding form. The
 * constructor looks up each view in source and fails if one is missing or has the wrong type.
 * unbind undoes this once, clearing the fields and the click listeners.
 */
package com.telbelia.mpos.wizard;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class WizardCloudBranchFragment_ViewBinding implements Unbinder {
  private WizardCloudBranchFragment target;

  /**
   * Kept only so unbind can remove the click listeners from these views.
   */
  private View loadConfigurationView;

  private View tryAgainView;

  public WizardCloudBranchFragment_ViewBinding(final WizardCloudBranchFragment target,
      View source) {
    this.target = target;

    View view;
    target.configRadioGroup = Utils.findRequiredViewAsType(source, R.id.config_radio_group, "field 'configRadioGroup'", RadioGroup.class);
    target.waitingIndicator = Utils.findRequiredView(source, R.id.progressBar, "field 'waitingIndicator'");
    view = Utils.findRequiredView(source, R.id.load_configuration, "field 'loadConfiguration' and method 'onSeeConfigurationsClick'");
    target.loadConfiguration = Utils.castView(view, R.id.load_configuration, "field 'loadConfiguration'", Button.class);
    loadConfigurationView = view;
    // DebouncingOnClickListener ignores a second click that arrives before the first one has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSeeConfigurationsClick(clicked);
      }
    });
    target.errorLayout = Utils.findRequiredView(source, R.id.error_layout, "field 'errorLayout'");
    target.errorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessage'", TextView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.titleViewVisibleOnlyInWizard, "field 'titleView'", TextView.class);
    // The try-again view is needed only for its click, so it has no field in the fragment.
    view = Utils.findRequiredView(source, R.id.try_again, "method 'onTryAgainButtonClicked'");
    tryAgainView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onTryAgainButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    WizardCloudBranchFragment target = this.target;
    // A second unbind throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.configRadioGroup = null;
    target.waitingIndicator = null;
    target.loadConfiguration = null;
    target.errorLayout = null;
    target.errorMessage = null;
    target.titleView = null;

    loadConfigurationView.setOnClickListener(null);
    loadConfigurationView = null;
    tryAgainView.setOnClickListener(null);
    tryAgainView = null;
  }
}
