/*
 * Connects the cloud account fragment's fields to views in the inflated layout and routes clicks.
 * The load button calls onSeeConfigurationsClick with the clicked view, and the try-again button
 * calls onTryAgainButtonClicked with no argument. The try-again view sits in no fragment field, so
 * only this binding keeps it, for unbind. unbind clears every field and detaches both click
 * listeners, and a second call throws.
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

public class WizardCloudAccountFragment_ViewBinding implements Unbinder {
  private WizardCloudAccountFragment target;

  private View viewLoadConfiguration;

  private View viewTryAgain;

  public WizardCloudAccountFragment_ViewBinding(final WizardCloudAccountFragment target,
      View source) {
    this.target = target;

    View view;
    // A view that is missing or of the wrong type fails here, and the error names the quoted
    // field.
    target.configRadioGroup = Utils.findRequiredViewAsType(source, R.id.config_radio_group, "field 'configRadioGroup'", RadioGroup.class);
    target.waitingIndicator = Utils.findRequiredView(source, R.id.progressBar, "field 'waitingIndicator'");
    view = Utils.findRequiredView(source, R.id.load_configuration, "field 'loadConfiguration' and method 'onSeeConfigurationsClick'");
    target.loadConfiguration = Utils.castView(view, R.id.load_configuration, "field 'loadConfiguration'", Button.class);
    viewLoadConfiguration = view;
    // The debouncing listener makes a rapid double tap call the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSeeConfigurationsClick(clickedView);
      }
    });
    target.errorLayout = Utils.findRequiredView(source, R.id.error_layout, "field 'errorLayout'");
    target.errorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessage'", TextView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.titleViewVisibleOnlyInWizard, "field 'titleView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.try_again, "method 'onTryAgainButtonClicked'");
    viewTryAgain = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onTryAgainButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    WizardCloudAccountFragment target = this.target;
    // target is null after the first unbind, so a repeat call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.configRadioGroup = null;
    target.waitingIndicator = null;
    target.loadConfiguration = null;
    target.errorLayout = null;
    target.errorMessage = null;
    target.titleView = null;

    // Listeners are detached through the saved views, since the fragment's fields were just set to
    // null.
    viewLoadConfiguration.setOnClickListener(null);
    viewLoadConfiguration = null;
    viewTryAgain.setOnClickListener(null);
    viewTryAgain = null;
  }
}
