/*
 * Wires a WizardCloudLoginFragment's views into its fields and routes their events to its methods.
 * Three clickable views call confirmLogin, logout and forgotPassword, and the email and password
 * fields report each finished edit to onUserNameChanged and onPasswordChanged. The constructor
 * looks up each view in the given root and keeps the views that get listeners, together with the
 * watchers, in its own fields, so unbind can detach exactly those listeners later. unbind may run
 * only once; a second call throws because target is already null.
 */
package com.telbelia.mpos.wizard;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class WizardCloudLoginFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; unbind sets it to null, and that null is what marks the bindings as
   * cleared.
   */
  private WizardCloudLoginFragment target;

  /**
   * Each view field is kept only so unbind can remove the listener set on it. The watchers are
   * kept because removeTextChangedListener needs the same instance that was added.
   */
  private View loginView;

  private View logoutView;

  private View forgotPasswordView;

  private View userEmailView;

  private TextWatcher userEmailTextWatcher;

  private View passwordView;

  private TextWatcher passwordTextWatcher;

  public WizardCloudLoginFragment_ViewBinding(final WizardCloudLoginFragment target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup fails with the quoted description if the layout has no view with that
    // id, so the layout must contain all nine ids used here.
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'loginBtn' and method 'confirmLogin'");
    target.loginBtn = Utils.castView(view, R.id.btn_login, "field 'loginBtn'", Button.class);
    loginView = view;
    // The debouncing listener ignores a rapid repeat click, so a double tap on login does not call
    // confirmLogin twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.confirmLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_logout, "field 'logoutBtn' and method 'logout'");
    target.logoutBtn = Utils.castView(view, R.id.btn_logout, "field 'logoutBtn'", Button.class);
    logoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.logout();
      }
    });
    view = Utils.findRequiredView(source, R.id.forgot_password, "field 'forgotPassword' and method 'forgotPassword'");
    target.forgotPassword = Utils.castView(view, R.id.forgot_password, "field 'forgotPassword'", TextView.class);
    forgotPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.forgotPassword();
      }
    });
    view = Utils.findRequiredView(source, R.id.email, "field 'userEmail' and method 'onUserNameChanged'");
    target.userEmail = Utils.castView(view, R.id.email, "field 'userEmail'", EditText.class);
    userEmailView = view;
    userEmailTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      // Only afterTextChanged forwards, since the other two callbacks are empty, so the fragment
      // receives the whole edited text once per change.
      @Override
      public void afterTextChanged(Editable editable) {
        target.onUserNameChanged(editable);
      }
    };
    ((TextView) view).addTextChangedListener(userEmailTextWatcher);
    view = Utils.findRequiredView(source, R.id.password, "field 'password' and method 'onPasswordChanged'");
    target.password = Utils.castView(view, R.id.password, "field 'password'", EditText.class);
    passwordView = view;
    passwordTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        target.onPasswordChanged(editable);
      }
    };
    ((TextView) view).addTextChangedListener(passwordTextWatcher);
    // These four views get no listeners, so no copy of them is kept for unbind.
    target.accountsList = Utils.findRequiredViewAsType(source, R.id.accountsListView, "field 'accountsList'", ListView.class);
    target.cloudLogin = Utils.findRequiredView(source, R.id.cloudLoginLayout, "field 'cloudLogin'");
    target.cloudAccounts = Utils.findRequiredView(source, R.id.cloudAccountsLayout, "field 'cloudAccounts'");
    target.title = Utils.findRequiredViewAsType(source, butterknife.R.id.title, "field 'title'", TextView.class);
  }

  @Override
  public void unbind() {
    WizardCloudLoginFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loginBtn = null;
    target.logoutBtn = null;
    target.forgotPassword = null;
    target.userEmail = null;
    target.password = null;
    target.accountsList = null;
    target.cloudLogin = null;
    target.cloudAccounts = null;
    target.title = null;

    // Listeners are removed from the views themselves, not only the fields, because each listener
    // still refers to the fragment and would keep calling it while the view lives.
    loginView.setOnClickListener(null);
    loginView = null;
    logoutView.setOnClickListener(null);
    logoutView = null;
    forgotPasswordView.setOnClickListener(null);
    forgotPasswordView = null;
    ((TextView) userEmailView).removeTextChangedListener(userEmailTextWatcher);
    userEmailTextWatcher = null;
    userEmailView = null;
    ((TextView) passwordView).removeTextChangedListener(passwordTextWatcher);
    passwordTextWatcher = null;
    passwordView = null;
  }
}
