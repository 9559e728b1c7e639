/*
 * Lets the wizard user pick one of the cloud configurations stored for the current branch and
 * download it. On state restore it asks MerchantPortalHelper for configuration names;
 * ConfigurationNamesCallback stores them in configNames and configurations and builds one radio
 * button per name. updateLoadingState keeps the progress bar, error panel, radio group and buttons
 * in step with the shared flags configInProgress and configNamesLoaded. Checking a radio records
 * the name and its matching id. Confirming the load dialog, or pressing next on a cloud-enabled
 * profile, stores them in CloudPreferences and requests the full configuration, whose callback
 * clears and resynchronises local storage. Dialog buttons report back through FragmentHandler
 * using the message codes that onActivityCreated hands to the activity.
 */
package com.telbelia.mpos.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.cloud.merchantportal.AeviResponse;
import com.telbelia.cloud.merchantportal.Configuration;
import com.telbelia.cloud.merchantportal.ConfigurationName;
import com.telbelia.cloud.merchantportal.ConfigurationNames;
import com.telbelia.cloud.merchantportal.OnAeviResponseCallback;
import com.telbelia.cloud.merchantportal.ResponseHeader;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.CloudSynchronizationService;
import com.telbelia.mpos.cloud.MerchantPortalHelper;
import com.telbelia.mpos.cloud.SyncRequest;
import com.telbelia.mpos.cloud.model2.ConfigurationSynchronizer;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.database.ShopItemProvider;
import com.telbelia.mpos.database.VatItemProvider;
import com.telbelia.mpos.eventbus.EnabledState;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.DialogHelper;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.model.shop.ShopItem;
import com.telbelia.mpos.profile.BuildType;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.ui.dialog.TextInputDialog;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import securetrading.mpos.trust.R;

public class WizardCloudConfigFragment extends BaseWizardFragment implements RadioGroup.OnCheckedChangeListener, WizardStep {

    private static final String LOG_TAG = Log2.shortTagOf(WizardCloudConfigFragment.class);

    // message codes delivered back to the handler by the dialogs
    private static final int MSG_TRIGGER_NEXT = 1;
    private static final int MSG_ENABLE_NEXT = 2;
    private static final int MSG_SAVE_CONFIG_MESSAGE = 3;
    /**
     * FragmentHandler answers this code only by advancing the wizard one step.
     */
    private static final int MSG_SHOW_NEXT_WIZARD_PAGE = 4;

    @BindView(R.id.config_radio_group)
    RadioGroup configRadioGroup;

    @BindView(R.id.progressBar)
    View waitingIndicator;
    @BindView(R.id.load_configuration)
    Button loadConfiguration;
    @BindView(R.id.skip_configuration)
    Button skipConfiguration;
    @BindView(R.id.error_layout)
    View errorLayout;
    @BindView(R.id.error_message)
    TextView errorMessage;

    /**
     * Display names in radio order. Each radio's view id is its index in this list, so
     * onCheckedChanged can index the list directly.
     */
    private List<String> configNames;
    /**
     * Name and id pairs from the last names response, used to map the checked name back to its id.
     */
    private List<ConfigurationName> configurations;
    private boolean configInProgress;
    private boolean configNamesLoaded;
    private boolean showWaiting;
    /**
     * Integer extra read from the hosting activity's intent in createContentView, 0 when absent.
     * It only decides whether the skip or the load button shows when the names response is null.
     */
    private int switchToFetchConfiguration;
    private String selectedConfigName;
    /**
     * Id sent to getConfiguration. It is set only when the checked name matches an entry in
     * configurations.
     */
    private String selectedConfigId;
    private LayoutInflater layoutInflater;

    /**
     * Holds the fragment weakly, so messages that arrive after the fragment is collected are
     * dropped.
     */
    private final FragmentHandler handler = new FragmentHandler(this);

    /**
     * Applies the flags to the views only when one differs from the stored value or force is set;
     * createContentView forces the first pass because the fields start out false. The error panel
     * shows not-found for a successful empty list, hides for a non-empty success, is left as it is
     * while loading, and shows the failure text when the names are neither loaded nor loading.
     */
    private void updateLoadingState(boolean configInProgress, boolean successfullyLoadedProfiles, boolean showWaiting, boolean force) {
        if (this.configInProgress != configInProgress || this.configNamesLoaded != successfullyLoadedProfiles
                || this.showWaiting != showWaiting || force) {
            this.configInProgress = configInProgress;
            this.showWaiting = showWaiting;
            this.configNamesLoaded = successfullyLoadedProfiles;
            waitingIndicator.setVisibility(configInProgress ? View.VISIBLE : View.GONE);

            if (successfullyLoadedProfiles && configNames.isEmpty() && !configInProgress) {
                errorMessage.setText(getString(R.string.cloud_config_not_found));
                errorLayout.setVisibility(View.VISIBLE);
            } else if (successfullyLoadedProfiles || configInProgress) {
                if (successfullyLoadedProfiles && !configNames.isEmpty()) {
                    errorLayout.setVisibility(View.GONE);
                }
            } else {
                errorMessage.setText(getString(R.string.cloud_get_config_names_failed_response));
                errorLayout.setVisibility(View.VISIBLE);
            }
            // In the first-run wizard this method never touches the load button's visibility.
            if(host.getCallingVariant() != WizardCallingVariant.WIZARD_FIRST) {
                loadConfiguration.setVisibility(configInProgress || !successfullyLoadedProfiles ? View.GONE : View.VISIBLE);
            }
            // INVISIBLE rather than GONE keeps the group's space in the layout while it is hidden.
            configRadioGroup.setVisibility(configInProgress || !successfullyLoadedProfiles ? View.INVISIBLE : View.VISIBLE);
            configRadioGroup.setEnabled(!configInProgress);
            // A true showWaiting raises a please-wait message; any other state change dismisses
            // the helper's dialog.
            DialogHelper helper = getComponent();
            if (showWaiting) {
                helper.showMessage(getString(R.string.please_wait));
            } else {
                helper.dismissDialog();
            }
        }
    }

    /**
     * Rebuilds one radio per name. The default radio is checked, and onCheckedChanged is called
     * directly with its index, so the selected name and id are recorded before the button joins
     * the group. Each button's id is its list index.
     */
    private void populateConfigRadios() {
        configRadioGroup.removeAllViews();
        int defaultSelected = findSelectedIndex();
        for (int i = 0; i < configNames.size(); i++) {
            String name = configNames.get(i);
            RadioButton radioButton = (RadioButton) layoutInflater.inflate(R.layout.fragment_wizard_radiobutton, configRadioGroup, false);
            if (i == defaultSelected) {
                radioButton.setChecked(true);
                onCheckedChanged(configRadioGroup, i);
            }
            radioButton.setId(i);
            configRadioGroup.addView(radioButton);
            radioButton.setText(name);
        }
    }

    /**
     * The first-run wizard preselects index 0 only when exactly one name exists (size 1 gives 0,
     * size 3 gives -1). Other variants look up the stored current configuration name and get -1
     * when it is null or not listed, so no radio is checked.
     */
    private int findSelectedIndex() {
        int defaultSelectedIndex = -1;
        if (host.getCallingVariant() == WizardCallingVariant.WIZARD_FIRST) {
            defaultSelectedIndex = configNames.size() == 1 ? 0 : -1; // default to first item in list IF there is only 1
        } else {
            String configId = CloudPreferences.getInstance().getCurrentConfigurationName();
            if (configId != null) {
                defaultSelectedIndex = configNames.indexOf(configId);
            }
        }
        return defaultSelectedIndex;
    }

    /**
     * Starts an asynchronous names request for the stored branch. With no stored branch id,
     * nothing is requested and the failure message with retry is shown.
     */
    private void fetchConfigNames() {
        String brancheId = CloudPreferences.getInstance().getCurrentBrancheId();
        if (brancheId != null) {
            errorLayout.setVisibility(View.GONE);
            // Loading with a provisional loaded flag leaves the just-hidden error panel alone
            // while the request runs.
            updateLoadingState(true, true, false, false);
            // A false return is treated as no request in flight: loading is cleared, which shows
            // the names failure text.
            boolean configCallCorrect = MerchantPortalHelper.getConfigurations(new ConfigurationNamesCallback(), brancheId, "");
            if(!configCallCorrect){
                updateLoadingState(false, false, false, false);
            }
        } else {
            Log2.warn(LOG_TAG, "brancheId == null");
            updateLoadingState(false, false, false, false);
        }
    }

    /**
     * All three outcomes end in updateLoadingState with loading off. Failures pass false for the
     * loaded flag, which shows the failure text.
     */
    private class ConfigurationNamesCallback implements OnAeviResponseCallback {

        @Override
        public void onSuccessfulResponse(AeviResponse aeviResponse) {
            onNamesReceived((ConfigurationNames) aeviResponse);
        }

        @Override
        public void onFailedResponse(ResponseHeader responseHeader) {
            Log2.debug(LOG_TAG, "Failed response for ConfigurationNames attempt. Response header: " + responseHeader);
            onNamesFailed();
        }

        @Override
        public void onFailure(Throwable throwable) {
            Log2.debug(LOG_TAG, "Failure during ConfigurationNames attempt. Throwable " + throwable);
            onNamesFailed();
        }

        private void onNamesFailed() {
            updateLoadingState(false, false, false, false);
        }

        /**
         * configurations is assigned before the detach check. A null response clears the names and
         * radios and shows skip or load according to the intent extra. The final call then reports
         * a successful but empty load, showing not-found when the state changed.
         */
        private void onNamesReceived(ConfigurationNames configurationNames) {
            Log2.debug(LOG_TAG, "Get Available Configuration Names successful.");
            if (configurationNames != null) {
                configurations = configurationNames.getConfigurationNames();
            }
            if (host == null) {
                // fragment have been detached
                Log2.debug(LOG_TAG, "Fragment is detached");
                return;
            }
            if (configurationNames == null) {
                Log2.debug(LOG_TAG, "response == null");
                if(switchToFetchConfiguration == 111){
                    skipConfiguration.setVisibility(View.GONE);
                    loadConfiguration.setVisibility(View.VISIBLE);
                } else {
                    skipConfiguration.setVisibility(View.VISIBLE);
                    loadConfiguration.setVisibility(View.GONE);
                }
                configNames.clear();
                configRadioGroup.removeAllViews();
            }

            if (configurationNames != null) {
                configNames.clear();
                for (ConfigurationName configurationName : configurations) {
                    configNames.add(configurationName.getName());
                }
                populateConfigRadios();
            }
            updateLoadingState(false, true, false, false);
        }
    }

    /**
     * Builds a SyncRequest from local inventory, VAT items, the first shop item and app
     * preferences, named with the text typed in the debug save dialog. It then starts
     * CloudSynchronizationService with a save intent. The shop item's fields are read directly, so
     * a shop item must exist; its top and bottom lines are joined with newlines.
     */
    private void startCloudSync(String branchName) {
        List<GoodsItem> goodsItems = new InventoryItemProvider(getActivity()).getAllAlphabetical();
        List<VatItem> vatItems = new VatItemProvider(getActivity()).findAll();
        final ShopItemProvider provider = new ShopItemProvider(getActivity());
        ShopItem shopItem = provider.getFirst();
        AppPreferences ap = AppPreferences.getInstance();
        final SyncRequest request =
                new SyncRequest(branchName, new Date(), null, host.isDicVisible(), false, goodsItems, vatItems, StringUtils.joinWith(shopItem.getBottomLines(),
                        "\n", false), StringUtils.joinWith(shopItem.getTopLines(), "\n", false), "", shopItem.getCity(), ap.getCurrentMerchant(),
                        ap.getCompanyIco(), shopItem.getStreet(), ap.getCompanyDic(), shopItem.getZipCode(), shopItem
                        .getBranchId(), shopItem.getBranchName(), ap.getCompanyCountry().getIsoAlpha3Value());
        final Intent intent = CloudSynchronizationService.createSaveConfigurationIntent(getBaseActivity(), request);
        getBaseActivity().startService(intent);
    }

    @Override
    public int getTitleResId() {
        // We use a different title if this is the only wizard step
        if (host.getCallingVariant() == WizardCallingVariant.ONLY_FRAGMENT) {
            return R.string.merchant_cloud_config_names_title;
        } else {
            return super.getTitleResId();
        }
    }

    /**
     * Names, selected name and id are written only when non-empty, so a restore sees them as
     * absent otherwise. Both flags are always written.
     */
    @Override
    public int saveState(WizardData wizardData) {
        if (configNames != null && !configNames.isEmpty()) {
            wizardData.putStringArray("config_names_key", configNames.toArray(new String[configNames.size()]));
        }
        if (!StringUtils.isEmpty(selectedConfigName)) {
            wizardData.putString("selected_config_name_key", selectedConfigName);
        }
        if (!StringUtils.isEmpty(selectedConfigId)) {
            wizardData.putString("selected_config_id_key", selectedConfigId);
        }
        wizardData.putBoolean("configInProgress", configInProgress);
        wizardData.putBoolean("configNamesSuccessfullyDownloaded", configNamesLoaded);
        return 1;
    }

    /**
     * Each flag defaults to true unless the wizard data explicitly stores false. A first visit
     * therefore starts in the loading state until the fetch made in onStateRestored answers.
     */
    @Override
    protected View createContentView(WizardCallingVariant wizardCallingVariant, WizardData wizardData, LayoutInflater layoutInflater,
                                     ViewGroup parent, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_wizard_cloud_config, parent, false);
        ButterKnife.bind(this, rootView);

        // kept for inflating the radio buttons later
        this.layoutInflater = layoutInflater;
        boolean configInProgressWizardData = true;
        if (wizardData.containsKey("configInProgress") && !wizardData.getBoolean("configInProgress")) {
            configInProgressWizardData = false;
        }

        boolean downloadedNamesSuccessfully = true;
        if (wizardData.containsKey("configNamesSuccessfullyDownloaded") && !wizardData.getBoolean("configNamesSuccessfullyDownloaded")) {
            downloadedNamesSuccessfully = false;
        }

        Intent intent = getActivity().getIntent();
        switchToFetchConfiguration = intent.getIntExtra("switchToFetchConfiguration", 0);
        // The lists are created before the forced update, which reads configNames.isEmpty().
        configNames = new ArrayList<>();
        configurations = new ArrayList<>();
        // update visibilities based on local model
        updateLoadingState(configInProgressWizardData, downloadedNamesSuccessfully, false, true);

        configInProgress = configInProgressWizardData;
        configNamesLoaded = downloadedNamesSuccessfully;
        // The group reports checks to onCheckedChanged, whose index argument is the radio id set
        // in populateConfigRadios.
        configRadioGroup.setOnCheckedChangeListener(this);

        return rootView;
    }

    /**
     * Cached names are redrawn only when the wizard data holds them and a saved instance bundle
     * exists. A fresh names request is made in every case and replaces them when it answers. The
     * load button is enabled only if a selected name was saved.
     */
    @Override
    protected void onStateRestored(Bundle savedInstanceState, WizardData wizardData) {
        super.onStateRestored(savedInstanceState, wizardData);
        String[] configDataNames = wizardData.getStringArray("config_names_key");
        if (configDataNames != null && savedInstanceState != null) {
            configNames.clear();
            configNames.addAll(Arrays.asList(configDataNames));
            populateConfigRadios();
        }
        fetchConfigNames();

        selectedConfigName = wizardData.getString("selected_config_name_key");
        loadConfiguration.setEnabled(!StringUtils.isEmpty(selectedConfigName));
        host.goNext();
        host.showMessage(selectedConfigName);
    }

    /**
     * Debug builds only: the menu item opens a text dialog prefilled with abc whose OK button
     * sends MSG_SAVE_CONFIG_MESSAGE. FragmentHandler then reads the typed text and calls
     * startCloudSync.
     */
    @Override
    protected void addMenuItems(Menu menu, MenuInflater menuInflater, WizardData data) {
        super.addMenuItems(menu, menuInflater, data);
        if (SmartPosApp.getProfile().buildType == BuildType.DEBUG) {
            menu.add("Save config").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final ActionDialog actionDialog = new TextInputDialog.TextDialogBuilder()
                            .setValue("abc")
                            .setInputType(InputType.TYPE_CLASS_TEXT)
                            .setTitle("Save config")
                            .setPositiveButton(R.string.ok, MSG_SAVE_CONFIG_MESSAGE)
                            .create();

                    getBaseActivity().showDialog(actionDialog);

                    return true;
                }
            });
        }
    }

    /**
     * Runs only when logged in, a config id was saved in the wizard data and the profile is not
     * cloud-enabled. It stores the saved name and id as current, then starts the service with a
     * get-configuration intent. Cloud-enabled profiles download through downloadSelectedConfig
     * instead.
     */
    @Override
    public void applyTo(WizardData wizardData, ShopItemProvider provider) {
        // send intent to get configuration
        if (MerchantPortalHelper.isLoggedIn() && !StringUtils.isEmpty(wizardData.getString("selected_config_id_key")) &&
                !SmartPosApp.getProfile().cloudEnabled) {
            CloudPreferences.getInstance().setCurrentConfigurationName(wizardData.getString("selected_config_name_key"));
            CloudPreferences.getInstance().setCurrentConfigurationId(wizardData.getString("selected_config_id_key"));
            final Intent intent = CloudSynchronizationService.createGetConfigurationIntent(
                    getActivity(), wizardData.getString("selected_config_id_key"));
            getActivity().startService(intent);
        }
    }

    /**
     * Passes MSG_SHOW_NEXT_WIZARD_PAGE, which FragmentHandler answers by advancing the wizard one
     * step.
     */
    public void showSyncSuccess(String name) {
        final ActionDialog actionDialog = ActionDialog.create(getString(R.string.cloud_synchronisation_success), getString(
                R.string.cloud_configuration_downloaded, new Object[]{name}), 0, MSG_SHOW_NEXT_WIZARD_PAGE);
        getBaseActivity().showDialog(actionDialog);
    }

    /**
     * Handles the full-configuration download. Failures keep the current names-loaded flag and
     * show a failure dialog.
     */
    private class ConfigurationCallback implements OnAeviResponseCallback {
        @Override
        public void onSuccessfulResponse(AeviResponse aeviResponse) {
            onConfigurationReceived((Configuration) aeviResponse);
        }

        @Override
        public void onFailedResponse(ResponseHeader responseHeader) {
            onConfigurationFailed();
        }

        @Override
        public void onFailure(Throwable throwable) {
            onConfigurationFailed();
        }

        private void onConfigurationFailed() {
            Log2.debug(LOG_TAG, "Get configuration failed.");
            updateLoadingState(false, configNamesLoaded, false, false);
            showDownloadFailure();
        }

        /**
         * A non-null configuration first wipes the stored configuration, then synchronises the new
         * one and posts on the event bus whether profiles changed. The success dialog is shown on
         * the UI thread, and only for cloud-enabled profiles.
         */
        private void onConfigurationReceived(final Configuration configuration) {
            Log2.debug(LOG_TAG, "Get configuration successful.");
            if (host == null) {
                // fragment have been detached
                Log2.debug(LOG_TAG, "Fragment is detached");
                return;
            }
            if (configuration != null) {
                // remove old configuration from persistent storage
                ConfigurationSynchronizer configurationSynchronizer = new ConfigurationSynchronizer(getContext());
                configurationSynchronizer.clear();
                boolean profilesHaveChanged = configurationSynchronizer.synchronize(configuration);
                EventBusHelper.post(new EnabledState(profilesHaveChanged));
            }
            updateLoadingState(false, true, false, false);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SmartPosApp.getProfile().cloudEnabled) {
                        if (configuration != null) {
                            showSyncSuccess(configuration.getName());
                        } else {
                            Log2.error(LOG_TAG, "Get configuration response is null.");
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the chosen name and id as current before the request, so they stay stored even if the
     * download fails. The please-wait dialog raised here is dismissed by the callback's later
     * updateLoadingState. A false return from getConfiguration marks names as not loaded, which
     * shows the names failure text.
     */
    public void downloadSelectedConfig() {
        updateLoadingState(false, true, true, false); // proceed loading
        CloudPreferences.getInstance().setCurrentConfigurationName(selectedConfigName);
        CloudPreferences.getInstance().setCurrentConfigurationId(selectedConfigId);
        boolean configCallCorrect = MerchantPortalHelper.getConfiguration(new ConfigurationCallback(), selectedConfigId);
        if(!configCallCorrect){
            updateLoadingState(false, false, false, false);
        }
    }

    /**
     * Passes 0 as its message code, which matches no case in FragmentHandler.
     */
    public void showDownloadFailure() {
        final ActionDialog actionDialog = ActionDialog.create(getString(R.string.cloud_saving_configuration), getString(
                R.string.cloud_configuration_download_failed, new Object[]{""}), 0, 0);
        getBaseActivity().showDialog(actionDialog);
    }

    /**
     * Hands the activity one Message per code, each targeting this fragment's handler, so dialogs
     * can deliver their button codes here. The activity must implement ResultCallback or the cast
     * fails.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ResultCallback callback = (ResultCallback) getActivity();
        callback.onMessage(handler.obtainMessage(MSG_TRIGGER_NEXT));
        callback.onMessage(handler.obtainMessage(MSG_ENABLE_NEXT));
        callback.onMessage(handler.obtainMessage(MSG_SAVE_CONFIG_MESSAGE));
        callback.onMessage(handler.obtainMessage(MSG_SHOW_NEXT_WIZARD_PAGE));
    }

    @Override
    protected void onSetup() {
        setHasOptionsMenu(true);
    }

    /**
     * On cloud-enabled profiles, pressing next starts the download and blocks navigation. The
     * wizard advances later through the success dialog's MSG_SHOW_NEXT_WIZARD_PAGE.
     */
    @Override
    public boolean isNextAllowed() {
        if (SmartPosApp.getProfile().cloudEnabled) {
            downloadSelectedConfig();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isBackAllowed() {
        return true;
    }

    /**
     * i is the radio id, which populateConfigRadios sets to the list index. The id comes from the
     * matching entry in configurations; with no match, the load button and the previous id stay as
     * they were.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // do not enable if there is no any values
        if (i > -1) {
            selectedConfigName = configNames.get(i);
            for (ConfigurationName config : configurations) {
                if (selectedConfigName.equals(config.getName())) {
                    loadConfiguration.setEnabled(true);
                    selectedConfigId = config.getId();
                    host.showMessage(selectedConfigId);
                }
            }
        }
    }

    /**
     * Opens a confirm/cancel dialog carrying MSG_TRIGGER_NEXT and MSG_ENABLE_NEXT. FragmentHandler
     * answers MSG_TRIGGER_NEXT by downloading on cloud-enabled profiles, or else by saving and
     * advancing.
     */
    @OnClick(R.id.load_configuration)
    public void onSeeConfigurationsClick(View view) {
        final ActionDialog actionDialog = ActionDialog.create(getString(R.string.load_configuration),
                getString(R.string.dialog_message_load_configuration),
                0, MSG_TRIGGER_NEXT,
                MSG_ENABLE_NEXT,
                R.string.confirm, R.string.cancel);
        getBaseActivity().showDialog(actionDialog);
    }

    /**
     * Static, with a weak reference, so queued dialog messages do not keep the fragment alive.
     * Each code is dispatched only while the fragment still exists.
     */
    private static class FragmentHandler extends Handler {

        private final WeakReference<WizardCloudConfigFragment> fragmentRef;

        public FragmentHandler(WizardCloudConfigFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            WizardCloudConfigFragment parentFragment = fragmentRef.get();
            if (parentFragment == null) {
                Log2.warn(LOG_TAG, "Reference to WizardCloudConfigFragment was garbage collected");
                return;
            }

            switch (msg.what) {
                case MSG_TRIGGER_NEXT:
                    if (SmartPosApp.getProfile().cloudEnabled) {
                        parentFragment.downloadSelectedConfig();
                    } else {
                        parentFragment.host.saveAndAdvanceBy(1);
                    }
                    break;
                case MSG_SAVE_CONFIG_MESSAGE:
                    // Reads the text from the dialog the component currently holds. A missing
                    // dialog or empty text starts nothing.
                    TextInputDialog textInputDialog = (TextInputDialog) parentFragment.getComponent().getDialog();
                    CharSequence text = textInputDialog == null ? null : textInputDialog.getText();
                    if (!StringUtils.isEmpty(text)) {
                        parentFragment.startCloudSync(text.toString());
                    }
                    break;
                case MSG_SHOW_NEXT_WIZARD_PAGE:
                    parentFragment.host.saveAndAdvanceBy(1);
                    break;
            }
        }
    }

    /**
     * Advances first, then wipes the stored configuration and sets the current name and id to
     * empty strings.
     */
    @OnClick(R.id.skip_configuration)
    public void onSkipConfigurationClick() {
        host.saveAndAdvanceBy(1);
        ConfigurationSynchronizer configurationSynchronizer = new ConfigurationSynchronizer(getContext());
        configurationSynchronizer.clear();
        CloudPreferences.getInstance().setCurrentConfigurationName("");
        CloudPreferences.getInstance().setCurrentConfigurationId("");
    }

    /**
     * Also serves as the retry after a missing branch id, which repeats the same check.
     */
    @OnClick(R.id.try_again)
    void onTryAgainButtonClicked() {
        fetchConfigNames();
    }
}
