/*
 * Lets the user pick a merchant-portal cloud account as a wizard step. On restore it redraws any
 * cached names and then asks MerchantPortalHelper for the account list. AccountsCallback fills
 * accounts and accountConfigNames and rebuilds one radio button per name, using the list index as
 * the button's id. Picking a button records the name and the matching account id. The load button
 * then asks the portal to select that account, and SelectAccountCallback advances the wizard one
 * step on success. updateViewState drives the progress bar, error panel, radio group, load button
 * and please-wait dialog from three cached flags.
 */
package com.telbelia.mpos.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.cloud.merchantportal.Account;
import com.telbelia.cloud.merchantportal.AccountsResponse;
import com.telbelia.cloud.merchantportal.AeviResponse;
import com.telbelia.cloud.merchantportal.BranchesResponse;
import com.telbelia.cloud.merchantportal.OnAeviResponseCallback;
import com.telbelia.cloud.merchantportal.ResponseHeader;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.MerchantPortalHelper;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.helpers.DialogHelper;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import securetrading.mpos.trust.R;

public class WizardCloudAccountFragment extends BaseWizardFragment implements RadioGroup.OnCheckedChangeListener, WizardStep {

    private static final String TAG = Log2.shortTagOf(WizardCloudAccountFragment.class);

    /**
     * Holds this fragment only weakly, so messages handed to the activity cannot keep a destroyed
     * fragment alive.
     */
    private final FragmentHandler handler = new FragmentHandler(this);

    @BindView(R.id.config_radio_group)
    RadioGroup configRadioGroup;

    @BindView(R.id.progressBar)
    View waitingIndicator;

    @BindView(R.id.load_configuration)
    Button loadConfiguration;

    @BindView(R.id.error_layout)
    View errorLayout;
    @BindView(R.id.error_message)
    TextView errorMessage;

    @BindView(R.id.titleViewVisibleOnlyInWizard)
    TextView titleView;

    /**
     * Display names, in the same order as the radio buttons, so a button's id is its index in this
     * list.
     */
    private List<String> accountConfigNames;
    /**
     * Last account list from the portal; onCheckedChanged searches it by name to find the account
     * id.
     */
    private List<Account> accounts;
    /**
     * Kept from createContentView so populateRadioButtons can inflate buttons later, when an
     * asynchronous reply arrives.
     */
    private LayoutInflater layoutInflater;

    private String selectedAccountName;
    private String selectedAccountId;

    /**
     * Cached flags that updateViewState compares against to skip redundant redraws; two of them
     * are also written into WizardData.
     */
    private boolean accountNamesDownloaded;
    private boolean accountInProgress;
    private boolean progressDialogShown;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement ResultCallback, or this cast throws ClassCastException.
        // Of the three messages handed over, FragmentHandler has a case only for what == 4, which
        // advances the wizard.
        ResultCallback resultCallback = (ResultCallback) getActivity();
        resultCallback.onMessage(handler.obtainMessage(1));
        resultCallback.onMessage(handler.obtainMessage(2));
        resultCallback.onMessage(handler.obtainMessage(4));
    }

    /**
     * Skipped once the fragment has no activity, as when a portal reply arrives after it is
     * detached.
     */
    private void showProgress(boolean visible) {
        if (getActivity() == null) {
            return;
        }
        if (visible) {
            getComponent().showMessage(getString(R.string.please_wait));
        } else {
            getComponent().dismissDialog();
        }
    }

    /**
     * force redraws even when all three flags equal the cached ones, which a freshly inflated
     * layout needs because its views have not been set yet.
     */
    private void updateViewState(boolean isAccountInProgress, boolean accountNamesDownloaded, boolean progressDialogShown,
                                 boolean force) {
        if (this.accountInProgress != isAccountInProgress
                || this.accountNamesDownloaded != accountNamesDownloaded
                || this.progressDialogShown != progressDialogShown
                || force) {
            this.accountInProgress = isAccountInProgress;
            this.progressDialogShown = progressDialogShown;
            this.accountNamesDownloaded = accountNamesDownloaded;
            waitingIndicator.setVisibility(isAccountInProgress ? View.VISIBLE : View.GONE);
            // A finished, successful download with no names shows the not-found message. A
            // download that is neither running nor successful shows the request-failed message.
            // While a request runs and the list is still empty, no branch matches and the error
            // panel keeps its current visibility.
            if (accountNamesDownloaded && accountConfigNames.isEmpty() && !isAccountInProgress) {
                errorMessage.setText(getString(R.string.cloud_config_not_found));
                errorLayout.setVisibility(View.VISIBLE);
            } else if (!accountNamesDownloaded && !isAccountInProgress) {
                errorMessage.setText(getString(R.string.cloud_get_config_names_failed_response));
                errorLayout.setVisibility(View.VISIBLE);
            } else if (accountNamesDownloaded && !accountConfigNames.isEmpty()) {
                errorLayout.setVisibility(View.GONE);
            }

            // In the WIZARD_FIRST variant the load button's visibility is left as the layout sets
            // it.
            if (host.getCallingVariant() != WizardCallingVariant.WIZARD_FIRST) {
                loadConfiguration.setVisibility(!isAccountInProgress && accountNamesDownloaded ? View.VISIBLE : View.GONE);
            }
            // INVISIBLE rather than GONE keeps the group's space in the layout while it is hidden.
            configRadioGroup.setVisibility(isAccountInProgress || !accountNamesDownloaded ? View.INVISIBLE : View.VISIBLE);
            configRadioGroup.setEnabled(!isAccountInProgress);

            // Every call in this class passes false for progressDialogShown, so a redraw dismisses
            // any open dialog, including one opened by showProgress.
            DialogHelper dialogHelper = getComponent();
            if (progressDialogShown) {
                dialogHelper.showMessage(getString(R.string.please_wait));
            } else {
                dialogHelper.dismissDialog();
            }
        }
    }

    /**
     * Only checks that a current account id is stored; the request itself uses the stored portal
     * login. If the id is missing, or getAccounts reports it could not send, the view drops to the
     * failed state.
     */
    private void requestAccountNames() {
        CloudPreferences cloudPreferences = CloudPreferences.getInstance();
        String accountId = cloudPreferences.getCurrentAccountId();
        if (accountId != null) {
            errorLayout.setVisibility(View.GONE);
            // downloaded is passed as true so the request-failed message stays hidden while the
            // reply is awaited.
            updateViewState(true, true, false, false);
            boolean requested = MerchantPortalHelper.getAccounts(new AccountsCallback(), cloudPreferences.getMerchantPortalLogin());
            if (!requested) {
                updateViewState(false, false, false, false);
            }
        } else {
            Log2.error(TAG, "accountId == null");
            updateViewState(false, false, false, false);
        }
    }

    /**
     * Rebuilds the radio group from accountConfigNames and checks the button at findSelectedIndex.
     * onCheckedChanged is called directly with that index, so the name and account id are recorded
     * for the preselected button. An index of -1 matches no button.
     */
    private void populateRadioButtons() {
        configRadioGroup.removeAllViews();
        int index = findSelectedIndex();

        for (int i = 0; i < accountConfigNames.size(); i++) {
            String accountName = accountConfigNames.get(i);
            RadioButton radioButton = (RadioButton) layoutInflater.inflate(R.layout.fragment_wizard_radiobutton, configRadioGroup, false);
            if (i == index) {
                radioButton.setChecked(true);
                onCheckedChanged(configRadioGroup, i);
            }
            radioButton.setId(i);
            configRadioGroup.addView(radioButton);
            radioButton.setText(accountName);
        }
    }

    /**
     * In WIZARD_FIRST only a single-name list gets a preselection (index 0). In other variants the
     * stored configuration name's position is used, or -1 when no name is stored or it is not in
     * the list; for example, names [A, B] with stored name B give 1.
     */
    private int findSelectedIndex() {
        if (host.getCallingVariant() == WizardCallingVariant.WIZARD_FIRST) {
            return accountConfigNames.size() == 1 ? 0 : -1;
        }

        String configName = CloudPreferences.getInstance().getCurrentConfigurationName();
        return configName != null ? accountConfigNames.indexOf(configName) : -1;
    }

    @Override
    public int getTitleResId() {
        // Only ONLY_FRAGMENT gets this title; the other variant uses the base class's title.
        if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
            return R.string.merchant_cloud_account_names_title;
        }

        return super.getTitleResId();
    }

    @Override
    public int saveState(WizardData wizardData) {
        if (accountConfigNames != null && !accountConfigNames.isEmpty()) {
            wizardData.putStringArray("account_config_names_key", accountConfigNames.toArray(new String[accountConfigNames.size()]));
        }

        if (!StringUtils.isEmpty(selectedAccountName)) {
            wizardData.putString("selected_account_name_key", selectedAccountName);
            CloudPreferences.getInstance().setCurrentAccountName(selectedAccountName);
        }

        if (!StringUtils.isEmpty(selectedAccountId)) {
            wizardData.putString("selected_account_id_key", selectedAccountId);
            CloudPreferences.getInstance().setCurrentAccountId(selectedAccountId);
        }

        wizardData.putBoolean("accountInProgress", accountInProgress);
        wizardData.putBoolean("accountNamesSuccessfullyDownloaded", accountNamesDownloaded);
        return 1;
    }

    @Override
    protected View createContentView(WizardCallingVariant callingVariant, WizardData wizardData, LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View wizardLayout = layoutInflater.inflate(R.layout.fragment_wizard_cloud_config, container, false);
        ButterKnife.bind(this, wizardLayout);
        this.layoutInflater = layoutInflater;
        loadConfiguration.setText(getResources().getString(R.string.load_account));
        titleView.setText(getResources().getString(R.string.merchant_cloud_account_names_title));

        // A missing key counts as true, so a first visit starts in the waiting state, with the
        // progress bar shown and the radio group hidden.
        boolean isAccountInProgress = !wizardData.containsKey("accountInProgress") || wizardData.getBoolean("accountInProgress");
        boolean accountNamesDownloaded = !wizardData.containsKey("accountNamesSuccessfullyDownloaded") || wizardData.getBoolean(
                "accountNamesSuccessfullyDownloaded");

        // New lists are created on each view creation, so earlier names come back only through
        // onStateRestored or a new download.
        accountConfigNames = new ArrayList<>();
        accounts = new ArrayList<>();

        updateViewState(isAccountInProgress, accountNamesDownloaded, false, true);
        this.accountInProgress = isAccountInProgress;
        this.accountNamesDownloaded = accountNamesDownloaded;
        // The listener is attached after the first redraw; populateRadioButtons also calls it
        // directly for the preselected index.
        configRadioGroup.setOnCheckedChangeListener(this);

        return wizardLayout;
    }

    @Override
    protected void onStateRestored(Bundle savedInstanceState, WizardData wizardData) {
        super.onStateRestored(savedInstanceState, wizardData);
        MerchantPortalHelper.isLoggedIn();

        String[] savedNames = wizardData.getStringArray("account_config_names_key");
        // Cached names are redrawn only when savedInstanceState is non-null; otherwise the list
        // waits for the download.
        if (savedNames != null && savedInstanceState != null) {
            accountConfigNames.clear();
            accountConfigNames.addAll(Arrays.asList(savedNames));

            populateRadioButtons();
        }

        // A download starts on every restore, even after cached names were drawn, and its reply
        // rebuilds the buttons.
        requestAccountNames();
        String restoredAccountName = wizardData.getString("selected_account_name_key");
        selectedAccountName = restoredAccountName;
        selectedAccountId = wizardData.getString("selected_account_id_key");
        // The load button is enabled only if a saved account name exists; otherwise
        // onCheckedChanged enables it when a picked name matches an account.
        loadConfiguration.setEnabled(!StringUtils.isEmpty(restoredAccountName));
        host.updateScenario();
        host.showMessage(restoredAccountName);
    }

    @Override
    protected void addMenuItems(Menu menu, MenuInflater inflater, WizardData wizardData) {
        super.addMenuItems(menu, inflater, wizardData);
    }

    /**
     * The account id and name are stored in CloudPreferences before the request, so they stay set
     * even if the request fails. If selectAccount reports it could not send, the dialog closes at
     * once; otherwise SelectAccountCallback closes it.
     */
    void onAccountSelected(Account account) {
        Log2.debug(TAG, "An account selected " + account.toString());
        showProgress(true);
        CloudPreferences.getInstance().setCurrentAccountId(account.getAccountId());
        CloudPreferences.getInstance().setCurrentAccountName(account.getName());
        boolean requested = MerchantPortalHelper.selectAccount(new SelectAccountCallback(), account.getAccountId());

        if (!requested) {
            showProgress(false);
        }
    }

    @Override
    public void applyTo(WizardData wizardData, ShopItemProvider shopItemProvider) {

    }

    @Override
    protected void onSetup() {
        // Lets this fragment take part in the options menu; addMenuItems adds nothing beyond the
        // base class's items.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean isNextAllowed() {
        return true;
    }

    @Override
    public boolean isBackAllowed() {
        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // i is the checked button's id, which populateRadioButtons sets to the list index; -1
        // means no button is checked.
        if (i > -1) {
            selectedAccountName = accountConfigNames.get(i);

            //Finding selected account with selected config name from user action
            for (Account account : accounts) {
                if (selectedAccountName.equals(account.getName())) {
                    loadConfiguration.setEnabled(true);
                    selectedAccountId = account.getAccountId();
                    host.showMessage(selectedAccountId);
                }
            }
        }
    }

    @OnClick(R.id.load_configuration)
    public void onSeeConfigurationsClick(View view) {
        // Builds the Account from the name and id that onCheckedChanged or onStateRestored
        // recorded, with an empty third argument.
        onAccountSelected(new Account(selectedAccountId, selectedAccountName, ""));
    }

    @OnClick(R.id.try_again)
    void onTryAgainButtonClicked() {
        requestAccountNames();
    }

    /**
     * what == 4 advances the wizard one step, and any other code is ignored. A message that
     * arrives after the fragment has been collected is only logged.
     */
    private static class FragmentHandler extends Handler {

        private final WeakReference<WizardCloudAccountFragment> fragmentRef;

        public FragmentHandler(WizardCloudAccountFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            WizardCloudAccountFragment fragment = fragmentRef.get();
            if (fragment == null) {
                Log2.warn(TAG, "Reference to WizardCloudAccountFragment was garbage collected");
                return;
            }
            //noinspection SwitchStatementWithTooFewBranches
            switch (msg.what) {
                case 4:
                    fragment.host.saveAndAdvanceBy(1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the getAccounts reply for the enclosing fragment and updates its lists and views.
     */
    private class AccountsCallback implements OnAeviResponseCallback {

        @Override
        public void onSuccessfulResponse(AeviResponse aeviResponse) {
            onAccountsReceived((AccountsResponse) aeviResponse);
        }

        public void onAccountsReceived(AccountsResponse accountsResponse) {
            Log2.debug(TAG, "Get Available Account successful.");
            // accounts is replaced before the detach check, so even a late reply updates the list.
            if (accountsResponse != null) {
                accounts = accountsResponse.getAccounts();
            }

            if (host == null) {
                //Returning, fragment is detached.
                Log2.debug(TAG, "Fragment is detached");
                return;
            }

            // A null response clears the names and buttons but still ends in the downloaded state,
            // so updateViewState shows the not-found message.
            if (accountsResponse == null) {
                accountConfigNames.clear();
                configRadioGroup.removeAllViews();
                Log2.debug(TAG, "response == null");
            }

            if (accountsResponse != null) {
                accountConfigNames.clear();
                // Names follow the order of accounts, so a radio id is the same index in both
                // lists.
                for (Account account : accounts) {
                    accountConfigNames.add(account.getName());
                }
                populateRadioButtons();
            }

            // The view state is refreshed only while the fragment is attached to its activity.
            if (isAdded()) {
                updateViewState(false, true, false, false);
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log2.debug(TAG, "Failure during Account attempt. Throwable " + throwable);
            handleFailure();
        }

        @Override
        public void onFailedResponse(ResponseHeader responseHeader) {
            Log2.debug(TAG, "Failed response for Account attempt. Response header: " + responseHeader);
            handleFailure();
        }


        /**
         * Any failure marks the download as unsuccessful, so the request-failed message appears in
         * the error panel.
         */
        private void handleFailure() {
            if (isAdded()) {
                updateViewState(false, false, false, false);
            }
        }

    }

    /**
     * Handles the selectAccount reply. On success the wizard advances one step if the fragment is
     * still attached. On either kind of failure the dialog closes and a toast is shown.
     */
    private class SelectAccountCallback implements OnAeviResponseCallback {

        @Override
        public void onSuccessfulResponse(AeviResponse aeviResponse) {
            // The cast expects selectAccount to reply with a BranchesResponse; its content is not
            // read here.
            handleSelectSuccess((BranchesResponse) aeviResponse);
        }


        public void handleSelectSuccess(BranchesResponse branchesResponse) {
            Log2.debug(TAG, "Select account successful.");
            showProgress(false);
            if (!isAdded() || host == null) {
                return;
            }
            host.saveAndAdvanceBy(1);
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log2.error(TAG, "Failure during select account attempt. Throwable " + throwable);
            showProgress(false);
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.cloud_account_failure, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailedResponse(ResponseHeader responseHeader) {
            Log2.error(TAG, "Failed response for select account attempt. Response header: " + responseHeader);
            showProgress(false);
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.cloud_account_failed_response, Toast.LENGTH_LONG).show();
            }
        }
    }
}
