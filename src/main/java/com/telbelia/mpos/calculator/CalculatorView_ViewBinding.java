/*
 * Connects a CalculatorView's layout to it. It finds the amount field, the currency spinner and
 * the keypad buttons by id, and stores the first two on the target. Long presses, spinner
 * selections and button clicks are routed to the target's handlers. Each keypad view is also kept
 * in its own field so unbind can remove its listener again. unbind must run exactly once after the
 * constructor, because a second call throws.
 */
package com.telbelia.mpos.calculator;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class CalculatorView_ViewBinding implements Unbinder {
  /**
   * Cleared at the start of unbind, which is how a repeated call is detected.
   */
  private CalculatorView target;

  /**
   * Kept only so unbind can detach the listeners; the target itself sees just amountText and
   * currencySpinner.
   */
  private View amountView;
  private View currencySpinnerView;
  private View numberButton0;
  private View numberButton1;
  private View numberButton2;
  private View numberButton3;
  private View numberButton4;
  private View numberButton5;
  private View numberButton6;
  private View numberButton7;
  private View numberButton8;
  private View numberButton9;
  private View plusButton;
  private View minusButton;
  private View multiplyButton;
  private View divideButton;
  private View decimalPointButton;
  private View equalsButton;
  private View eraseOneButton;
  private View eraseAllButton;

  /**
   * source is the root searched for every id. findRequiredView throws if an id is missing, and
   * castView throws if the view has the wrong type; in both cases the quoted text names the field
   * or method in the message.
   */
  public CalculatorView_ViewBinding(final CalculatorView target, View source) {
    this.target = target;

    View view;
    // This one lookup gives the amount field both its field binding and a long-press handler.
    view = Utils.findRequiredView(source, R.id.edit_text_amount, "field 'amountText' and method 'onAmountLongClick'");
    target.amountText = Utils.castView(view, R.id.edit_text_amount, "field 'amountText'", AmountEditText.class);
    amountView = view;
    // Returning the target's result tells Android whether the long press was consumed.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.onAmountLongClick();
      }
    });
    // Every spinner selection reaches onCurrencySelected, including the one Android reports when
    // the spinner first lays out its adapter.
    view = Utils.findRequiredView(source, R.id.currency_spinner, "field 'currencySpinner' and method 'onCurrencySelected'");
    target.currencySpinner = Utils.castView(view, R.id.currency_spinner, "field 'currencySpinner'", Spinner.class);
    currencySpinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
        target.onCurrencySelected(parent, selectedView, position, id);
      }

      // An emptied selection is not passed on to the target.
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // All ten digit buttons call the same onNumberClicked with the clicked view, so the target
    // must tell the digits apart from that view.
    view = Utils.findRequiredView(source, R.id.btn_number_0, "method 'onNumberClicked'");
    numberButton0 = view;
    // Butter Knife's DebouncingOnClickListener ignores clicks on every debounced view until its
    // posted re-enable step has run on the main thread, so a rapid double tap is handled only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNumberClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_number_1, "method 'onNumberClicked'");
    numberButton1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNumberClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_number_2, "method 'onNumberClicked'");
    numberButton2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNumberClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_number_3, "method 'onNumberClicked'");
    numberButton3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNumberClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_number_4, "method 'onNumberClicked'");
    numberButton4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNumberClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_number_5, "method 'onNumberClicked'");
    numberButton5 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNumberClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_number_6, "method 'onNumberClicked'");
    numberButton6 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNumberClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_number_7, "method 'onNumberClicked'");
    numberButton7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNumberClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_number_8, "method 'onNumberClicked'");
    numberButton8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNumberClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_number_9, "method 'onNumberClicked'");
    numberButton9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNumberClicked(v);
      }
    });
    // The four operator buttons share onOperatorClicked, which likewise receives the clicked view
    // so it can find the operator.
    view = Utils.findRequiredView(source, R.id.btn_plus, "method 'onOperatorClicked'");
    plusButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOperatorClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_minus, "method 'onOperatorClicked'");
    minusButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOperatorClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_multiply, "method 'onOperatorClicked'");
    multiplyButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOperatorClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_divide, "method 'onOperatorClicked'");
    divideButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onOperatorClicked(v);
      }
    });
    // The decimal point, equals and the two erase buttons each have a handler of their own.
    view = Utils.findRequiredView(source, R.id.btn_decimal_point, "method 'onDecimalPointClicked'");
    decimalPointButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDecimalPointClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_equal, "method 'onEqualsClicked'");
    equalsButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEqualsClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_arrow_del, "method 'onEraseOneClicked'");
    eraseOneButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEraseOneClicked(v);
      }
    });
    // Last binding. Any button added later needs its own field here and a matching release in
    // unbind.
    view = Utils.findRequiredView(source, R.id.btn_ce, "method 'onEraseAllClicked'");
    eraseAllButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEraseAllClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    // Copies target to a local before the field is cleared, so the null check and the field
    // updates below still have it.
    CalculatorView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The target's view fields are nulled so it holds no views after unbinding.
    target.amountText = null;
    target.currencySpinner = null;

    // Each listener is removed before its field is dropped, so the views no longer reach the
    // target through the anonymous listeners.
    amountView.setOnLongClickListener(null);
    amountView = null;
    ((AdapterView<?>) currencySpinnerView).setOnItemSelectedListener(null);
    currencySpinnerView = null;
    // The keypad is released the same way, with every button bound in the constructor detached
    // here in the same order.
    numberButton0.setOnClickListener(null);
    numberButton0 = null;
    numberButton1.setOnClickListener(null);
    numberButton1 = null;
    numberButton2.setOnClickListener(null);
    numberButton2 = null;
    numberButton3.setOnClickListener(null);
    numberButton3 = null;
    numberButton4.setOnClickListener(null);
    numberButton4 = null;
    numberButton5.setOnClickListener(null);
    numberButton5 = null;
    numberButton6.setOnClickListener(null);
    numberButton6 = null;
    numberButton7.setOnClickListener(null);
    numberButton7 = null;
    numberButton8.setOnClickListener(null);
    numberButton8 = null;
    numberButton9.setOnClickListener(null);
    numberButton9 = null;
    plusButton.setOnClickListener(null);
    plusButton = null;
    minusButton.setOnClickListener(null);
    minusButton = null;
    multiplyButton.setOnClickListener(null);
    multiplyButton = null;
    divideButton.setOnClickListener(null);
    divideButton = null;
    decimalPointButton.setOnClickListener(null);
    decimalPointButton = null;
    equalsButton.setOnClickListener(null);
    equalsButton = null;
    eraseOneButton.setOnClickListener(null);
    eraseOneButton = null;
    eraseAllButton.setOnClickListener(null);
    eraseAllButton = null;
  }
}
