/*
 * Finds the three checkboxes by id in the inflated view and assigns them to the fragment's fields.
 * unbind sets them back to null and allows only one call.
 */
package com.telbelia.mpos.wizard;

import android.view.View;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class WizardPaymentMethodFragment_ViewBinding implements Unbinder {
  private WizardPaymentMethodFragment target;

  public WizardPaymentMethodFragment_ViewBinding(WizardPaymentMethodFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view is not a CheckBox. The
    // quoted field name is used in that error message.
    target.cardsCheckbox = Utils.findRequiredViewAsType(source, R.id.credit_cards_checkbox, "field 'cardsCheckbox'", CheckBox.class);
    target.mcmCheckbox = Utils.findRequiredViewAsType(source, R.id.mcm_checkbox, "field 'mcmCheckbox'", CheckBox.class);
    target.cashCheckbox = Utils.findRequiredViewAsType(source, R.id.cash_checkbox, "field 'cashCheckbox'", CheckBox.class);
  }

  /**
   * After this the null mcmCheckbox makes saveState skip its writes. A second call throws.
   */
  @Override
  public void unbind() {
    WizardPaymentMethodFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so any later call fails the check above instead of
    // touching a detached fragment.
    this.target = null;

    target.cardsCheckbox = null;
    target.mcmCheckbox = null;
    target.cashCheckbox = null;
  }
}
