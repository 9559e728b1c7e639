/*
 * Connects a NewOverviewFragment to its inflated layout. The constructor looks up each required
 * view by id and assigns it to the fragment's fields. It attaches text watchers, debounced click
 * listeners and focus listeners that forward events to fragment methods. The views that carry
 * listeners and the watcher objects are kept in this object so unbind can detach exactly those
 * listeners. unbind clears the fragment's fields and then removes the listeners; it works once,
 * and a second call throws IllegalStateException.
 */
package com.telbelia.mpos.overview;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class NewOverviewFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null here marks the binding as already cleared.
   */
  private NewOverviewFragment target;

  /**
   * Views and watchers are kept as fields because removeTextChangedListener and the null listener
   * setters in unbind need the same view and watcher instances used here.
   */
  private View variableSymbolView;
  private TextWatcher variableSymbolWatcher;
  private View variableSymbolDoubleCheckView;
  private TextWatcher variableSymbolDoubleCheckWatcher;
  private View descriptionView;
  private View vatLayoutView;
  private View vatValueView;
  private View accountView;
  private View documentNumberView;
  private TextWatcher documentNumberWatcher;

  public NewOverviewFragment_ViewBinding(final NewOverviewFragment target, View source) {
    this.target = target;

    // Each lookup is required; the quoted description names the field in the error raised when the
    // id is missing or has the wrong type.
    target.warningText = Utils.findRequiredViewAsType(source, R.id.warning_text_prehled, "field 'warningText'", TextView.class);
    target.discountView = Utils.findRequiredViewAsType(source, R.id.discount, "field 'discountView'", DiscountLayout.class);
    target.basketPriceTextView = Utils.findRequiredViewAsType(source, R.id.text_price_overview, "field 'basketPriceTextView'", TextView.class);
    target.finalPriceTextView = Utils.findRequiredViewAsType(source, R.id.text_price_final, "field 'finalPriceTextView'", TextView.class);
    target.variableSymbolLayout = Utils.findRequiredView(source, R.id.variableSymbolLayout, "field 'variableSymbolLayout'");
    // Reused for every view that also gets a listener, holding the uncast view before it is stored
    // in the matching field.
    View view;
    view = Utils.findRequiredView(source, R.id.editVariableSymbol, "field 'variableSymbolEditText' and method 'onReferenceNumberChanged'");
    target.variableSymbolEditText = Utils.castView(view, R.id.editVariableSymbol, "field 'variableSymbolEditText'", EditText.class);
    variableSymbolView = view;
    // Only afterTextChanged forwards to the fragment, passing the Editable after each edit; the
    // other two callbacks do nothing.
    variableSymbolWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        target.onReferenceNumberChanged(s);
      }
    };
    ((TextView) view).addTextChangedListener(variableSymbolWatcher);
    target.variableSymbolDoubleCheckLayout = Utils.findRequiredView(source, R.id.variableSymbolDoubleCheckLayout, "field 'variableSymbolDoubleCheckLayout'");
    view = Utils.findRequiredView(source, R.id.editDoubleCheckVariableSymbol, "field 'variableSymbolDoubleCheckEditText' and method 'onReferenceNumberConfirmationChanged'");
    target.variableSymbolDoubleCheckEditText = Utils.castView(view, R.id.editDoubleCheckVariableSymbol, "field 'variableSymbolDoubleCheckEditText'", EditText.class);
    variableSymbolDoubleCheckView = view;
    // Same pattern for the confirmation field, which forwards to
    // onReferenceNumberConfirmationChanged.
    variableSymbolDoubleCheckWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        target.onReferenceNumberConfirmationChanged(s);
      }
    };
    ((TextView) view).addTextChangedListener(variableSymbolDoubleCheckWatcher);
    target.emailLayout = Utils.findRequiredView(source, R.id.emailLayout, "field 'emailLayout'");
    target.emailEditText = Utils.findRequiredViewAsType(source, R.id.editEmail, "field 'emailEditText'", TextView.class);
    target.discountLayout = Utils.findRequiredView(source, R.id.discount_layout, "field 'discountLayout'");
    target.descriptionLayout = Utils.findRequiredView(source, R.id.description_layout, "field 'descriptionLayout'");
    // The description text view gets both a click listener and a focus listener.
    view = Utils.findRequiredView(source, R.id.text_description, "field 'descriptionTextView', method 'onClick', and method 'onDescriptionsViewFocusChange'");
    target.descriptionTextView = Utils.castView(view, R.id.text_description, "field 'descriptionTextView'", TextView.class);
    descriptionView = view;
    // ButterKnife's debouncing listener suppresses repeated clicks in quick succession before
    // calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The description, VAT layout, VAT text and account views all call the same onClick, so
        // the fragment must tell them apart by the view passed in.
        target.onClick(p0);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onDescriptionsViewFocusChange(p0, p1);
      }
    });
    // Bound as a plain View with no cast and only a click listener.
    view = Utils.findRequiredView(source, R.id.vat_layout, "field 'vatLayout' and method 'onClick'");
    target.vatLayout = view;
    vatLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.accountsLayout = Utils.findRequiredView(source, R.id.accounts_layout, "field 'accountsLayout'");
    view = Utils.findRequiredView(source, R.id.text_vat, "field 'vatTextView', method 'onClick', and method 'onVatValueViewFocusChange'");
    target.vatTextView = Utils.castView(view, R.id.text_vat, "field 'vatTextView'", TextView.class);
    vatValueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onVatValueViewFocusChange(p0, p1);
      }
    });
    // The account field shares onVatValueViewFocusChange with the VAT text view for focus changes.
    view = Utils.findRequiredView(source, R.id.text_account, "field 'accountEditText', method 'onClick', and method 'onVatValueViewFocusChange'");
    target.accountEditText = Utils.castView(view, R.id.text_account, "field 'accountEditText'", EditText.class);
    accountView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onVatValueViewFocusChange(p0, p1);
      }
    });
    target.vatLayoutRows = Utils.findRequiredViewAsType(source, R.id.layout_vat_rows, "field 'vatLayoutRows'", ViewGroup.class);
    target.documentNumberLayout = Utils.findRequiredViewAsType(source, R.id.document_number_layout, "field 'documentNumberLayout'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.edit_document_number, "field 'documentNumber' and method 'onOriginalReceiptNumberChanged'");
    // Cast to DocumentNumberEditText, so the layout must declare that type for this id.
    target.documentNumber = Utils.castView(view, R.id.edit_document_number, "field 'documentNumber'", DocumentNumberEditText.class);
    documentNumberView = view;
    // Forwards each completed edit of the document number to onOriginalReceiptNumberChanged.
    documentNumberWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        target.onOriginalReceiptNumberChanged(s);
      }
    };
    ((TextView) view).addTextChangedListener(documentNumberWatcher);
    target.paymentsButtons = Utils.findRequiredViewAsType(source, R.id.layout_overview_bottom, "field 'paymentsButtons'", PaymentButtons.class);
  }

  @Override
  public void unbind() {
    // A local copy is used because the field is cleared before the fragment's views are released.
    NewOverviewFragment target = this.target;
    // A second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field assigned in the constructor is nulled, so the fragment keeps no references to
    // the views.
    target.warningText = null;
    target.discountView = null;
    target.basketPriceTextView = null;
    target.finalPriceTextView = null;
    target.variableSymbolLayout = null;
    target.variableSymbolEditText = null;
    target.variableSymbolDoubleCheckLayout = null;
    target.variableSymbolDoubleCheckEditText = null;
    target.emailLayout = null;
    target.emailEditText = null;
    target.discountLayout = null;
    target.descriptionLayout = null;
    target.descriptionTextView = null;
    target.vatLayout = null;
    target.accountsLayout = null;
    target.vatTextView = null;
    target.accountEditText = null;
    target.vatLayoutRows = null;
    target.documentNumberLayout = null;
    target.documentNumber = null;
    target.paymentsButtons = null;

    ((TextView) variableSymbolView).removeTextChangedListener(variableSymbolWatcher);
    // The watcher is removed by the same instance that was added, then both references are
    // dropped.
    variableSymbolWatcher = null;
    variableSymbolView = null;
    ((TextView) variableSymbolDoubleCheckView).removeTextChangedListener(variableSymbolDoubleCheckWatcher);
    variableSymbolDoubleCheckWatcher = null;
    variableSymbolDoubleCheckView = null;
    // The description view had both a click and a focus listener, so both are removed.
    descriptionView.setOnClickListener(null);
    descriptionView.setOnFocusChangeListener(null);
    descriptionView = null;
    // The VAT layout only had a click listener.
    vatLayoutView.setOnClickListener(null);
    vatLayoutView = null;
    vatValueView.setOnClickListener(null);
    vatValueView.setOnFocusChangeListener(null);
    vatValueView = null;
    accountView.setOnClickListener(null);
    accountView.setOnFocusChangeListener(null);
    accountView = null;
    ((TextView) documentNumberView).removeTextChangedListener(documentNumberWatcher);
    documentNumberWatcher = null;
    documentNumberView = null;
  }
}
