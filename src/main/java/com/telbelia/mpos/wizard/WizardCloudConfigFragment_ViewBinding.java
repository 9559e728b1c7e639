/*
 * Binds the fragment's annotated view fields and click handlers to an inflated layout and releases
 * them again. The constructor looks up each required view, casts it where a type is declared,
 * keeps the three clickable views and attaches debouncing listeners that call the fragment's
 * methods. unbind nulls the fields and listeners and may run only once.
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

public class WizardCloudConfigFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind, which uses null to detect a second call.
   */
  private WizardCloudConfigFragment target;

  /**
   * Kept so unbind can remove the listener after the target's field is nulled.
   */
  private View loadConfigurationView;

  private View skipConfigurationView;

  private View tryAgainView;

  /**
   * Every lookup is required, so a layout missing any of these ids throws here with a message
   * naming the field or method.
   */
  public WizardCloudConfigFragment_ViewBinding(final WizardCloudConfigFragment target,
      View source) {
    this.target = target;

    View view;
    target.configRadioGroup = Utils.findRequiredViewAsType(source, R.id.config_radio_group, "field 'configRadioGroup'", RadioGroup.class);
    target.waitingIndicator = Utils.findRequiredView(source, R.id.progressBar, "field 'waitingIndicator'");
    view = Utils.findRequiredView(source, R.id.load_configuration, "field 'loadConfiguration' and method 'onSeeConfigurationsClick'");
    target.loadConfiguration = Utils.castView(view, R.id.load_configuration, "field 'loadConfiguration'", Button.class);
    loadConfigurationView = view;
    // The debouncing listener drops further clicks until the main thread has run once, so a double
    // tap does not open two dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSeeConfigurationsClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.skip_configuration, "field 'skipConfiguration' and method 'onSkipConfigurationClick'");
    target.skipConfiguration = Utils.castView(view, R.id.skip_configuration, "field 'skipConfiguration'", Button.class);
    skipConfigurationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSkipConfigurationClick();
      }
    });
    target.errorLayout = Utils.findRequiredView(source, R.id.error_layout, "field 'errorLayout'");
    target.errorMessage = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.try_again, "method 'onTryAgainButtonClicked'");
    tryAgainView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTryAgainButtonClicked();
      }
    });
  }

  @Override
  public void unbind() {
    WizardCloudConfigFragment target = this.target;
    // A second call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.configRadioGroup = null;
    target.waitingIndicator = null;
    target.loadConfiguration = null;
    target.skipConfiguration = null;
    target.errorLayout = null;
    target.errorMessage = null;

    // Removing the listeners stops the views from holding a reference to the fragment.
    loadConfigurationView.setOnClickListener(null);
    loadConfigurationView = null;
    skipConfigurationView.setOnClickListener(null);
    skipConfigurationView = null;
    tryAgainView.setOnClickListener(null);
    tryAgainView = null;
  }
}
