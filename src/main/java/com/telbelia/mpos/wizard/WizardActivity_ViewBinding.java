/*
 * Wires the wizard activity's views once the base binding has run. It looks up each required view
 * in the source hierarchy and assigns it to the activity's fields. Clicks on the continue and
 * cancel buttons go through debouncing listeners to one onButtonClick handler. The two button
 * views are kept in this object so unbind can detach their listeners. unbind clears every field
 * and then calls the base class's unbind, and it may run only once.
 */
package com.telbelia.mpos.wizard;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.activity.BaseActivity_ViewBinding;

import securetrading.mpos.trust.R;

public class WizardActivity_ViewBinding extends BaseActivity_ViewBinding {
  private WizardActivity target;

  private View viewContinueBtn;

  private View viewCancelBtn;

  public WizardActivity_ViewBinding(final WizardActivity target, View source) {
    // The base class binds its own views first, and this constructor then binds the
    // wizard-specific ones.
    super(target, source);

    this.target = target;

    View view;
    target.wizardButtons = Utils.findRequiredViewAsType(source, R.id.wizard_buttons, "field 'wizardButtons'", LinearLayout.class);
    target.buttonsLayout = Utils.findRequiredViewAsType(source, R.id.buttons_layout, "field 'buttonsLayout'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.continueBtn, "field 'continueBtn' and method 'onButtonClick'");
    target.continueBtn = Utils.castView(view, R.id.continueBtn, "field 'continueBtn'", Button.class);
    viewContinueBtn = view;
    // Both buttons call the same onButtonClick and pass the clicked view, so the handler gets the
    // view that fired.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onButtonClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelBtn, "field 'cancelBtn' and method 'onButtonClick'");
    target.cancelBtn = Utils.castView(view, R.id.cancelBtn, "field 'cancelBtn'", Button.class);
    viewCancelBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onButtonClick(clickedView);
      }
    });
    target.bulletsLayout = Utils.findRequiredViewAsType(source, R.id.bullets, "field 'bulletsLayout'", BulletsLayout.class);
    target.rootWizardLayout = Utils.findRequiredView(source, R.id.rootWizardLayout, "field 'rootWizardLayout'");
  }

  @Override
  public void unbind() {
    WizardActivity target = this.target;
    // A second unbind fails here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wizardButtons = null;
    target.buttonsLayout = null;
    target.continueBtn = null;
    target.cancelBtn = null;
    target.bulletsLayout = null;
    target.rootWizardLayout = null;

    // Listeners are removed through the saved views, since the activity's button fields were set
    // to null just above.
    viewContinueBtn.setOnClickListener(null);
    viewContinueBtn = null;
    viewCancelBtn.setOnClickListener(null);
    viewCancelBtn = null;

    // The base unbind runs last, after this class's own fields are cleared.
    super.unbind();
  }
}
