/*
 * Re-runs its VariableSymbolWatcher on the current text when focus leaves, when the keyboard is
 * dismissed, or when Done or Next is pressed, besides the runs on each edit. setVariableSymbol
 * must be called first; until then revalidate does nothing. That call also validates the current
 * text at once and sets the watcher's length filter as the only input filter.
 */
package com.telbelia.mpos.overview;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.telbelia.mpos.profile.VariableSymbolViews;
import com.telbelia.mpos.ui.view.KeyboardHiddenEditText;

public class VariableSymbolEditText extends KeyboardHiddenEditText implements View.OnFocusChangeListener,
    KeyboardHiddenEditText.OnKeyboardDismissedListener, TextView.OnEditorActionListener {

  private VariableSymbolViews variableSymbol;
  private VariableSymbolWatcher symbolWatcher;

  public VariableSymbolEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOnEditorActionListener(this);
    setOnFocusChangeListener(this);
    setOnKeyboardDismissedListener(this);
  }

  /**
   * Calls the watcher directly with the current text, as if an edit had just happened.
   */
  void revalidate() {
    if (symbolWatcher != null) {
      symbolWatcher.afterTextChanged(getText());
    }
  }

  @Override
  public void onKeyboardDismissed(KeyboardHiddenEditText editText, int keyCode, KeyEvent event) {
    revalidate();
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Only Done and Next trigger validation; other editor actions are ignored.
    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
      revalidate();
    }
    // Returning false leaves the editor action to the default handling, such as moving focus.
    return false;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (!hasFocus) {
      revalidate();
    }
  }

  public void setVariableSymbol(VariableSymbolViews variableSymbol) {
    this.variableSymbol = variableSymbol;
    symbolWatcher = new VariableSymbolWatcher(this, variableSymbol);
    addTextChangedListener(symbolWatcher);
    symbolWatcher.afterTextChanged(getText());
    // setFilters replaces any filters set earlier, for example from the layout.
    setFilters(new InputFilter[]{symbolWatcher.lengthFilter});
  }
}
