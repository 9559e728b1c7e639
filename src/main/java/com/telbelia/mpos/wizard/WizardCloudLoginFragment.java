/*
 * Runs a wizard step where the user signs in to a merchant portal, picks one of the returned
 * accounts, and then either finishes the wizard or moves on to the next step. A login button
 * press, or Next with valid fields, calls confirmLogin, whose callback marks the session logged in
 * and requests accounts. The accounts callback either picks an account by itself or slides in a
 * list whose row click calls selectAccount. setLoginState toggles the fields, the buttons, the
 * please-wait message and the wizard's Continue button, and it is called around each request. The
 * two flags and the last accounts response survive recreation through saveState,
 * onSaveInstanceState and onStateRestored.
 */
package com.telbelia.mpos.wizard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.telbelia.cloud.merchantportal.Account;
import com.telbelia.cloud.merchantportal.AccountsResponse;
import com.telbelia.cloud.merchantportal.AeviResponse;
import com.telbelia.cloud.merchantportal.BranchesResponse;
import com.telbelia.cloud.merchantportal.IdmEmptyResponse;
import com.telbelia.cloud.merchantportal.IdmResponse;
import com.telbelia.cloud.merchantportal.OnAeviIdmResponseCallback;
import com.telbelia.cloud.merchantportal.OnAeviResponseCallback;
import com.telbelia.cloud.merchantportal.ResponseHeader;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.CloudFakeSettings;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.MerchantPortalHelper;
import com.telbelia.mpos.cloud.accounts.AccountsAdapter;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.profile.BuildType;
import com.telbelia.mpos.settings.cards.activation.MessageHandler;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * Serves both as a wizard step and as a message callback for the logout confirmation that arrives
 * through the MessageHandler.
 */
public class WizardCloudLoginFragment extends BaseWizardFragment implements MessageHandler.MessageCallback, WizardStep {
    private static final String TAG = Log2.shortTagOf(WizardCloudLoginFragment.class);

    /**
     * Result of getWizardState: LOGIN_CLOUD makes Next start a login, CONTINUNE_WIZARD lets Next
     * pass, and UNKNOWN blocks Next and keeps Continue disabled.
     */
    public enum CloudWizardStateVariant {LOGIN_CLOUD, UNKNOWN, CONTINUNE_WIZARD}

    @BindView(R.id.email) EditText userEmail;
    @BindView(R.id.password) EditText password;
    @BindView(R.id.btn_login) Button loginBtn;
    @BindView(R.id.btn_logout) Button logoutBtn;
    @BindView(R.id.accountsListView) ListView accountsList;
    @BindView(butterknife.R.id.title) TextView title;
    @BindView(R.id.cloudLoginLayout) View cloudLogin;
    @BindView(R.id.cloudAccountsLayout) View cloudAccounts;
    @BindView(R.id.forgot_password) TextView forgotPassword;

    /**
     * Last accounts reply from the portal. It is kept after the list is hidden so that Next can
     * slide the list back in, and it is stored in the instance Bundle rather than in WizardData.
     */
    private AccountsResponse accountsResponse;

    /**
     * Tracks whether the please-wait message is currently shown, so setLoginState shows or
     * dismisses it only when this value changes.
     */
    private boolean loginInProgress;
    /**
     * True while the accounts panel is on screen. Next, Back and the Continue-button check all
     * branch on it.
     */
    private boolean showAccountsView;

    private final MessageHandler handler = new MessageHandler(this);

    /**
     * When hosted as a lone fragment the step uses its own account-settings title; otherwise the
     * base wizard title applies.
     */
    @Override public int getTitleResId() {
        if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
            return R.string.cloud_user_account_settings_title;
        } else {
            return super.getTitleResId();
        }
    }

    /**
     * Stores only the two flags, under the keys onStateRestored reads back; the accounts response
     * goes through onSaveInstanceState instead.
     */
    @Override
    public int saveState(WizardData data) {
        data.putBoolean("communication_in_process", loginInProgress);
        data.putBoolean("showAccountsView", showAccountsView);
        return 1;
    }

    @Override
    protected View createContentView(WizardCallingVariant callingVariant, WizardData data, LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_wizard_cloud_login, container, false);
        ButterKnife.bind(this, contentView);

        if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
            // Any failure here, such as a missing action bar or a host that is not an
            // AppCompatActivity, is only logged, so the content view is still returned.
            try {
                //noinspection ConstantConditions
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            } catch (Exception ex) {
                Log2.error(TAG, "ActionBar hide " + ex);
            }
        }

        return contentView;
    }

    @Override
    protected void onStateRestored(Bundle savedInstanceState, WizardData data) {
        super.onStateRestored(savedInstanceState, data);
        // A logged-in session fills the fields only where they are empty, so text the user
        // restored is not overwritten; the password gets a fixed placeholder because the real one
        // is not stored.
        boolean isLoggedIn = MerchantPortalHelper.isLoggedIn();
        if (isLoggedIn) {
            if (StringUtils.isEmpty(userEmail.getText())) {
                userEmail.setText(CloudPreferences.getInstance().getMerchantPortalLogin());
            }
            if (StringUtils.isEmpty(password.getText())) {
                password.setText("XXXXXXXX");
            }
        } else {
            // Without a session, debug builds prefill both fields and forced-login builds prefill
            // only the stored login.
            if (SmartPosApp.getProfile().buildType == BuildType.DEBUG) {
                userEmail.setText(CloudPreferences.getInstance().getMerchantPortalLogin());
                password.setText("<debug-password>");
            } else if (getResources().getBoolean(R.bool.cloud_login_forced)) {
                userEmail.setText(CloudPreferences.getInstance().getMerchantPortalLogin());
            }
        }

        if (host.getCallingVariant() == WizardCallingVariant.WIZARD_FIRST) {
            title.setVisibility(View.VISIBLE);
        }

        host.updateScenario();

        // The flag must be read before setLoginState, because notifyActivity inside it uses
        // showAccountsView to decide whether Continue is enabled.
        showAccountsView = data.getBoolean("showAccountsView");
        setLoginState(data.getBoolean("communication_in_process"), isLoggedIn);
        // On first creation there is no Bundle, so no response is restored and the login panel
        // stays visible. On recreation the saved list is shown without animation.
        if (savedInstanceState != null) {
            accountsResponse = (AccountsResponse) savedInstanceState.getSerializable("response");
            if (accountsResponse != null) {
                showAccounts(accountsResponse.getAccounts(), showAccountsView, false);
            }
        }
        // Runs validation explicitly, because the text watchers do not fire when a field's text
        // was not changed, and this recomputes the field errors and the login button.
        onUserNameChanged(userEmail.getText());
        onPasswordChanged(password.getText());
    }

    /**
     * The confirmed-logout id first shows the please-wait message through setLoginState(true,
     * true). resetLoginFields then logs out and calls setLoginState(false, false), which dismisses
     * that message again.
     */
    @Override
    public void onMessage(Message message) {
        // 286326785 is the message id of the confirmed logout
        if (message.what == 286326785) {
            setLoginState(true, true);
            resetLoginFields();
        }
    }

    @Override
    public boolean handleWhilePaused(Message message) {
        return false;
    }

    @Override
    protected void addMenuItems(Menu menu, MenuInflater inflater, WizardData data) {
        inflater.inflate(R.menu.cloud, menu);
    }

    /**
     * This item exists only while the options menu is enabled, which showAccounts and onSetup
     * allow only in non-production builds.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(getActivity(), CloudFakeSettings.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty email is an error only when login is forced or the step runs as a lone fragment. A
     * non-empty email must match Android's EMAIL_ADDRESS pattern, which needs a dot in the domain,
     * so "a@b" gets invalid_email.
     */
    @OnTextChanged(value = R.id.email, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void onUserNameChanged(Editable s) {
        String email = s.toString();
        if (email.isEmpty()) {
            boolean userInputForced = getResources().getBoolean(R.bool.cloud_login_forced);
            if (userInputForced || host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
                userEmail.setError(getString(R.string.required_field));
            } else {
                userEmail.setError(null);
            }
        } else {
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                userEmail.setError(null);
            } else {
                userEmail.setError(getString(R.string.invalid_email));
            }
        }

        // The password rule depends on whether an email is present, so it is rerun here, and that
        // also recomputes the login button.
        onPasswordChanged(password.getText());
    }

    /**
     * Stores the chosen id and name before the request is sent. If the helper returns false
     * because no request was started, the screen drops to the logged-out state. Failures reported
     * through the callback leave it logged in.
     */
    void selectAccount(Account account) {
        Log2.debug(TAG, "An account selected " + account.toString());
        setLoginState(true, true);
        CloudPreferences.getInstance().setCurrentAccountId(account.getAccountId());
        CloudPreferences.getInstance().setCurrentAccountName(account.getName());
        if (!MerchantPortalHelper.selectAccount(new SelectAccountCallback(), account.getAccountId())) {
            setLoginState(false, false);
        }
    }

    /**
     * The dialog's positive button carries the same message id that onMessage checks; the negative
     * button uses -1, which onMessage ignores.
     */
    @OnClick(R.id.btn_logout)
    void logout() {
        hideKeyboard();

        ActionDialog.MessageDialogBuilder messageDialogBuilder = new ActionDialog.MessageDialogBuilder()
                .setMessage(getString(R.string.cloud_logout_warning_question))
                .setNegativeButton(R.string.no, -1)
                .setPositiveButton(R.string.logout, 286326785);

        getComponent().showDialog(messageDialogBuilder.create());
    }

    /**
     * The email is saved as the portal login before authorizing, whatever the outcome. The
     * please-wait message shows until a callback or a false return from authorize clears it.
     */
    @OnClick(R.id.btn_login)
    void confirmLogin() {
        hideKeyboard();
        String email = userEmail.getText().toString();
        String pass = password.getText().toString();
        CloudPreferences.getInstance().setMerchantPortalLogin(email);
        setLoginState(true, false);
        if (!MerchantPortalHelper.authorize(new IdmLoginCallback(email), email, pass)) {
            setLoginState(false, false);
        }
    }

    /**
     * An empty password is an error when login is forced, in lone-fragment mode, or when an email
     * has been typed. In a non-forced wizard run with both fields empty, neither field gets an
     * error; getWizardState checks for emptiness separately.
     */
    @OnTextChanged(value = R.id.password, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void onPasswordChanged(Editable s) {
        password.setError(s.length() == 0
                && (getResources().getBoolean(R.bool.cloud_login_forced)
                || host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT
                || userEmail.getText().length() != 0)
                ? getString(R.string.required_field) : null);

        loginBtn.setEnabled(userEmail.getError() == null && password.getError() == null);
    }

    @Override public void applyTo(WizardData data, ShopItemProvider shopItemProvider) {
        // Nothing to apply
    }

    /**
     * accountsResponse may be null here; the restore path checks for that before showing the list.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("response", accountsResponse);
    }

    /**
     * accounts is read only when the list is being shown, which is why the back path passes null.
     * Each animation slides a panel by one screen width over 1000 ms, and fillAfter keeps it at
     * its end position. The outgoing panel becomes GONE when its slide ends and the incoming one
     * becomes VISIBLE when its slide starts. On a 1080-pixel screen, the login panel moves from 0
     * to -1080 while the accounts panel moves from 1080 to 0.
     */
    private void showAccounts(List<Account> accounts, boolean needToShowCloudAccounts, boolean animate) {
        this.showAccountsView = needToShowCloudAccounts;

        // The debug options menu appears only outside production builds and only while the login
        // panel is showing.
        setHasOptionsMenu(SmartPosApp.getProfile().buildType != BuildType.PRODUCTION && !needToShowCloudAccounts);

        if (needToShowCloudAccounts) {
            AccountsAdapter accountsAdapter = new AccountsAdapter(getContext(), accounts);
            accountsList.setAdapter(accountsAdapter);
            accountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    Account account = (Account) parent.getItemAtPosition(pos);
                    selectAccount(account);
                }
            });

            // Without animation the panels are switched at once and the method returns; the
            // adapter and click listener are already set by this point.
            if (!animate) {
                cloudLogin.setVisibility(View.GONE);
                cloudAccounts.setVisibility(View.VISIBLE);
                return;
            }

            TranslateAnimation loginAnimation = new TranslateAnimation(0, -getScreenWidth(), 0, 0);
            loginAnimation.setDuration(1000);
            loginAnimation.setFillAfter(true);
            loginAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                }

                @Override public void onAnimationEnd(Animation animation) {
                    cloudLogin.setVisibility(View.GONE);
                }

                @Override public void onAnimationRepeat(Animation animation) {
                }
            });

            cloudLogin.startAnimation(loginAnimation);

            TranslateAnimation accountsAnimation = new TranslateAnimation(getScreenWidth(), 0, 0, 0);
            accountsAnimation.setDuration(1000);
            accountsAnimation.setFillAfter(true);
            accountsAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    cloudAccounts.setVisibility(View.VISIBLE);
                }

                @Override public void onAnimationEnd(Animation animation) {
                }

                @Override public void onAnimationRepeat(Animation animation) {
                }
            });

            cloudAccounts.startAnimation(accountsAnimation);
        } else {

            if (!animate) {
                cloudLogin.setVisibility(View.VISIBLE);
                cloudAccounts.setVisibility(View.GONE);
                return;
            }

            TranslateAnimation loginAnimation = new TranslateAnimation(-getScreenWidth(), 0, 0, 0);
            loginAnimation.setDuration(1000);
            loginAnimation.setFillAfter(true);
            loginAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    cloudLogin.setVisibility(View.VISIBLE);
                }

                @Override public void onAnimationEnd(Animation animation) {
                }

                @Override public void onAnimationRepeat(Animation animation) {
                }
            });

            cloudLogin.startAnimation(loginAnimation);

            TranslateAnimation accountsAnimation = new TranslateAnimation(0, getScreenWidth(), 0, 0);
            accountsAnimation.setDuration(1000);
            accountsAnimation.setFillAfter(true);
            accountsAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                }

                @Override public void onAnimationEnd(Animation animation) {
                    cloudAccounts.setVisibility(View.GONE);
                }

                @Override public void onAnimationRepeat(Animation animation) {
                }
            });

            cloudAccounts.startAnimation(accountsAnimation);
        }
    }

    /**
     * Acts only in the full wizard and only when isLogin is true. Continue is enabled when the
     * list is hidden and getWizardState is not UNKNOWN, and it is left as it was otherwise.
     */
    private void notifyActivity(boolean isLogin) {
        if (host.getCallingVariant() == WizardCallingVariant.WIZARD_FIRST && isLogin) {
            ((WizardActivity) getActivity()).setContinueEnabled(!showAccountsView && getWizardState() != CloudWizardStateVariant.UNKNOWN);
        }
    }

    /**
     * The login fields and buttons follow loggedIn on every call. forgotPassword uses INVISIBLE
     * rather than GONE, so it keeps its place in the layout. The progress block runs only when
     * communicationInProcess changes, so repeated calls neither stack messages nor dismiss an
     * unrelated dialog.
     */
    private void setLoginState(boolean communicationInProcess, boolean loggedIn) {
        userEmail.setEnabled(!loggedIn);
        password.setEnabled(!loggedIn);
        loginBtn.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        logoutBtn.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        forgotPassword.setVisibility(loggedIn ? View.INVISIBLE : View.VISIBLE);
        if (loginInProgress != communicationInProcess) {
            loginInProgress = communicationInProcess;
            loginBtn.setEnabled(!communicationInProcess && userEmail.getError() == null && password.getError() == null);
            if (communicationInProcess) {
                getComponent().showMessage(getString(R.string.please_wait));
            } else {
                getComponent().dismissDialog();
            }
        }

        notifyActivity(loggedIn);
    }

    /**
     * Does nothing when no view has focus, because there is then no window token to hide the
     * keyboard from.
     */
    private void hideKeyboard() {
        View currentFocusedView = getActivity().getCurrentFocus();
        if (currentFocusedView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
    }

    /**
     * Width in pixels, used as the slide distance so that a panel ends fully off screen.
     */
    private int getScreenWidth() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /**
     * Logging out first makes isLoggedIn false before updateScenario and setLoginState read it.
     * Debug builds then refill both fields, forced-login builds keep the stored email, and other
     * builds clear it.
     */
    private void resetLoginFields() {
        MerchantPortalHelper.logout();
        if (SmartPosApp.getProfile().buildType == BuildType.DEBUG) {
            userEmail.setText(CloudPreferences.getInstance().getMerchantPortalLogin());
            password.setText("<debug-password>");
        } else {
            boolean userInputForced = getResources().getBoolean(R.bool.cloud_login_forced);
            if (userInputForced) {
                userEmail.setText(CloudPreferences.getInstance().getMerchantPortalLogin());
            } else {
                userEmail.setText("");
            }
            password.setText("");
        }
        host.updateScenario();
        host.showMessage(null);
        setLoginState(false, false);
    }

    /**
     * Cases are checked in order. A cached response with the list hidden, as after going Back from
     * the list, slides the list back in and stays on this step. CONTINUNE_WIZARD advances.
     * LOGIN_CLOUD starts a login and stays. UNKNOWN stays.
     */
    @Override
    public boolean isNextAllowed() {
        if (!showAccountsView && accountsResponse != null) {
            showAccounts(accountsResponse.getAccounts(), true, true);
            notifyActivity(true);
            return false;
        }

        if (getWizardState() == CloudWizardStateVariant.CONTINUNE_WIZARD) {
            return true;
        }

        if (getWizardState() == CloudWizardStateVariant.LOGIN_CLOUD) {
            confirmLogin();
        }
        return false;
    }

    /**
     * The accounts list takes Back first and returns to the login panel. In lone-fragment mode
     * under home launch and lock mode, without a session, Back opens the home screen instead of
     * leaving the step.
     */
    @Override
    public boolean isBackAllowed() {
        if (showAccountsView) {
            showAccounts(null, false, true);
            notifyActivity(MerchantPortalHelper.isLoggedIn());
            return false;
        }

        if (host != null
                && host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT
                && SmartPosApp.getProfile().homeLaunch
                && SmartPosApp.getProfile().lockMode
                && !MerchantPortalHelper.isLoggedIn()) {
            Intent intentClose = new Intent(Intent.ACTION_MAIN);
            intentClose.addCategory(Intent.CATEGORY_HOME);
            intentClose.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentClose);
            return false;
        }

        return true;
    }

    /**
     * Traces: with no session, login not forced and an empty email, the result is
     * CONTINUNE_WIZARD, so the cloud step is skipped. A valid email and password with no session
     * gives LOGIN_CLOUD. An email with an empty password and no session gives UNKNOWN. An existing
     * session always gives CONTINUNE_WIZARD.
     */
    private CloudWizardStateVariant getWizardState() {
        boolean dataIsValid = userEmail.getError() == null && password.getError() == null
                && !StringUtils.isEmpty(userEmail.getText()) && !StringUtils.isEmpty(password.getText());

        boolean isLoggedIn = MerchantPortalHelper.isLoggedIn();

        boolean doNotContinuneWizard = (getResources().getBoolean(R.bool.cloud_login_forced) ||
                !StringUtils.isEmpty(userEmail.getText())) &&
                !isLoggedIn;

        if (dataIsValid && !isLoggedIn) {
            return CloudWizardStateVariant.LOGIN_CLOUD;
        } else if (!doNotContinuneWizard) {
            return CloudWizardStateVariant.CONTINUNE_WIZARD;
        }
        return CloudWizardStateVariant.UNKNOWN;
    }

    /**
     * Keeps only the scheme and host of the stored portal URL, dropping any port and path, and
     * appends a fixed reset path. A malformed URL is logged and gives null.
     */
    private Uri getPasswordResetUri() {
        URL url = null;
        try {
            url = new URL(CloudPreferences.getInstance().getMerchantPortalUrl());
        } catch (MalformedURLException ex) {
            Log2.error(TAG, "UrlPassReset " + ex);
        }

        return url != null ? Uri.parse(url.getProtocol() + "://" + url.getHost() + "/portal/no-auth/password/reset/") : null;
    }

    @OnClick(R.id.forgot_password)
    void forgotPassword() {
        Intent intentUrl = new Intent(Intent.ACTION_VIEW, getPasswordResetUri());
        intentUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentUrl);
    }

    /**
     * The message built from handler carries the logout id, so its delivery takes the same branch
     * in onMessage as confirming the logout dialog.
     */
    @Override
    protected void onSetup() {
        setHasOptionsMenu(SmartPosApp.getProfile().buildType != BuildType.PRODUCTION);
        host.onMessage(handler.obtainMessage(286326785));
    }

    /**
     * Keeps the user name because the accounts request that follows a successful login needs it.
     */
    private class IdmLoginCallback implements OnAeviIdmResponseCallback {

        private String userName;

        public IdmLoginCallback(String userName) {
            this.userName = userName;
        }

        public void onIdmResponse(IdmEmptyResponse response) {
            // This hides the progress indicator while the accounts request runs. A false return
            // from getAccounts drops back to logged out.
            setLoginState(false, true);
            // Marking the session first makes isLoggedIn true while the accounts reply is handled
            // and while Continue is evaluated.
            MerchantPortalHelper.markLoggedIn();
            if (!MerchantPortalHelper.getAccounts(new AccountsCallback(), userName)) {
                setLoginState(false, false);
            }
        }

        @Override
        public void onFailure(Throwable t) {
            Log2.error(TAG, "IdM on failure", t);
            setLoginState(false, false);
        }

        @Override
        public void onSuccessfulResponse(IdmResponse response) {
            onIdmResponse((IdmEmptyResponse) response);
        }
    }

    private class AccountsCallback implements OnAeviResponseCallback {

        /**
         * The response is stored before any branch so that Next can show the list again later. A
         * single account is selected at once. Otherwise a stored account id is reused when the
         * account has not changed, built with an empty third field, and the list is skipped. An
         * empty list follows the same path and shows an empty panel when no id is stored. A null
         * response advances the wizard by one step.
         */
        public void onAccountsResponse(AccountsResponse response) {
            accountsResponse = response;
            setLoginState(false, true);
            if (response != null) {
                List<Account> accounts = response.getAccounts();
                if (accounts.size() == 1) {
                    selectAccount(accounts.get(0));
                } else {
                    if (!CloudPreferences.getInstance().isAccountChanged()) {
                        String accountId = CloudPreferences.getInstance().getCurrentAccountId();
                        String accountName = CloudPreferences.getInstance().getCurrentAccountName();
                        if (!StringUtils.isEmpty(accountId)) {
                            selectAccount(new Account(accountId, accountName, ""));
                            return;
                        }
                    }

                    showAccounts(accounts, true, true);
                }
            } else {
                host.updateScenario();
                host.saveAndAdvanceBy(1);
            }
        }

        @Override
        public void onFailedResponse(ResponseHeader responseHeader) {
            Log2.debug(TAG, "Failed response for Account attempt. Response header: " + responseHeader);
            Toast.makeText(getActivity(), R.string.cloud_login_failed_response, Toast.LENGTH_LONG).show();
            setLoginState(false, false);
        }

        @Override
        public void onFailure(Throwable t) {
            Log2.debug(TAG, "Failure during Account attempt. Throwable " + t);
            Toast.makeText(getActivity(), R.string.cloud_login_failure, Toast.LENGTH_LONG).show();
            setLoginState(false, false);
        }

        @Override
        public void onSuccessfulResponse(AeviResponse response) {
            onAccountsResponse((AccountsResponse) response);
        }

    }

    private class SelectAccountCallback implements OnAeviResponseCallback {

        /**
         * When neither the login nor the account has changed, the wizard finishes directly;
         * otherwise the scenario is refreshed and the wizard advances one step.
         */
        public void onSelectAccountResponse(BranchesResponse response) {
            Log2.debug(TAG, "Select account successful.");
            setLoginState(false, true);

            if (!CloudPreferences.getInstance().isLoginChanged() && !CloudPreferences.getInstance().isAccountChanged()) {
                host.finishWizard();
                return;
            }

            host.updateScenario();
            host.saveAndAdvanceBy(1);
        }

        @Override
        public void onFailedResponse(ResponseHeader responseHeader) {
            Log2.debug(TAG, "Failed response for select account attempt. Response header: " + responseHeader);
            Toast.makeText(getActivity(), R.string.cloud_account_failed_response, Toast.LENGTH_LONG).show();
            setLoginState(false, true);
        }

        @Override
        public void onFailure(Throwable t) {
            Log2.debug(TAG, "Failure during select account attempt. Throwable " + t);
            Toast.makeText(getActivity(), R.string.cloud_account_failure, Toast.LENGTH_LONG).show();
            setLoginState(false, true);
        }

        @Override
        public void onSuccessfulResponse(AeviResponse response) {
            onSelectAccountResponse((BranchesResponse) response);
        }
    }
}
