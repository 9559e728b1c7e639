/*
 * Binds the filter fragment's views for ButterKnife. The constructor looks up each required view
 * in the inflated layout by its resource id and assigns it to the matching package-private field
 * of the target. unbind() clears those same fields so the fragment stops holding the old view
 * hierarchy.
 */
package com.telbelia.mpos.transactions.history;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telbelia.mpos.ui.view.decimal_input.AmountEditText;

import securetrading.mpos.trust.R;

public class TransactionsListFilterFragment_ViewBinding implements Unbinder {
  /**
   * Holds the target until unbind. Null marks the bindings as already cleared.
   */
  private TransactionsListFilterFragment target;

  public TransactionsListFilterFragment_ViewBinding(TransactionsListFilterFragment target,
      View source) {
    this.target = target;

    // A view missing from the layout, or of the wrong type, makes the lookup fail with an error
    // that names the field in the quoted description.
    target.errorDate = Utils.findRequiredViewAsType(source, R.id.filter_error_date, "field 'errorDate'", TextView.class);
    target.errorAmount = Utils.findRequiredViewAsType(source, R.id.filter_error_amount, "field 'errorAmount'", TextView.class);
    target.transactionFrom = Utils.findRequiredViewAsType(source, R.id.from_date, "field 'transactionFrom'", TextView.class);
    target.transactionTo = Utils.findRequiredViewAsType(source, R.id.to_date, "field 'transactionTo'", TextView.class);
    target.amountFrom = Utils.findRequiredViewAsType(source, R.id.from_amount, "field 'amountFrom'", AmountEditText.class);
    target.amountTo = Utils.findRequiredViewAsType(source, R.id.to_amount, "field 'amountTo'", AmountEditText.class);
    target.variableSymbol = Utils.findRequiredViewAsType(source, R.id.editVariableSymbol, "field 'variableSymbol'", TextView.class);
    target.transactionStateSpinner = Utils.findRequiredViewAsType(source, R.id.purchase_state_spinner, "field 'transactionStateSpinner'", Spinner.class);
    target.transactionTypesSpinner = Utils.findRequiredViewAsType(source, R.id.purchase_type_spinner, "field 'transactionTypesSpinner'", Spinner.class);
    // These views are used only as View, so no type cast is requested.
    target.clearFilter = Utils.findRequiredView(source, R.id.btn_clear, "field 'clearFilter'");
    target.okBtn = Utils.findRequiredView(source, R.id.btn_ok, "field 'okBtn'");
    target.layoutButtons = Utils.findRequiredView(source, R.id.layout_buttons, "field 'layoutButtons'");
    target.headline = Utils.findRequiredView(source, R.id.api14_do_not_cover, "field 'headline'");
  }

  @Override
  public void unbind() {
    TransactionsListFilterFragment target = this.target;
    // A second unbind is rejected rather than silently ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every field the constructor assigned, releasing references to the destroyed view
    // hierarchy.
    target.errorDate = null;
    target.errorAmount = null;
    target.transactionFrom = null;
    target.transactionTo = null;
    target.amountFrom = null;
    target.amountTo = null;
    target.variableSymbol = null;
    target.transactionStateSpinner = null;
    target.transactionTypesSpinner = null;
    target.clearFilter = null;
    target.okBtn = null;
    target.layoutButtons = null;
    target.headline = null;
  }
}
