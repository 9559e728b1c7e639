/*
 * Manages the MCM settings: the activation toggle, the merchant, acquirer, token and terminal
 * fields, and a service activation entry that contacts the backend. Activation checks the merchant
 * ID, the acquirer code and network access, then shows a retained ActivationProgressDialog and
 * posts a zero-amount register request on the event bus. The dialog receives the response and
 * hands it to this fragment through onActivationResponse, which stores the result and shows a
 * status message. Because the dialog outlives a pause of the fragment, onResume and onPause
 * reattach and detach it, and a response arriving while detached is held until the next attach.
 */
package com.telbelia.mpos.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.widget.EditText;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.PreferenceSummaryUpdater;
import com.telbelia.mpos.helpers.ServiceScheduler;
import com.telbelia.mpos.profile.BuildType;
import com.telbelia.mpos.ui.activity.SettingsMcmBackendActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.MessageDialog;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.mpos.ui.preference.ListPreference;
import com.telbelia.mpos.util.NetworkUtils;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.mpos.wizard.WizardActivity;
import com.telbelia.mpos.wizard.WizardCallingVariant;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.bus.event.mcmobile.ResponseStatus;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionRegisterRequest;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionRegisterResponse;
import com.telbelia.sdk.mpos.helper.DirectApiSettings;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

/**
 * Settings screen of MCM settings and activation.
 */
public class SettingsMcmFragment extends BasePreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = Log2.shortTagOf(SettingsMcmFragment.class);

    /**
     * Maps a ResponseStatus ordinal to the message shown after activation; SUCCESS, FAIL and EMPTY
     * are the entries filled below.
     */
    private static final SparseIntArray statusMessages = new SparseIntArray(ResponseStatus.values().length);

    static {
        statusMessages
                .put(ResponseStatus.SUCCESS.ordinal(), R.string.settings_mcm_service_activation_passed);
        statusMessages
                .put(ResponseStatus.FAIL.ordinal(), R.string.settings_mcm_service_activation_incorrect_values);
        statusMessages
                .put(ResponseStatus.EMPTY.ordinal(), R.string.settings_mcm_service_activation_error);
    }

    /**
     * Set in onCreate and used by bindPreference for summary refreshes.
     */
    PreferenceSummaryUpdater prefHelper;
    private TwoStatePreference isActivatedPref;
    private Preference merchantIdPref;
    private ListPreference aquirerCodePref;
    private Preference secretTokenPref;
    private Preference terminalIdPref;
    private Preference serviceActivationPref;
    /**
     * The dialog of the running activation, or null when none is shown; refreshed from the
     * fragment manager in onResume.
     */
    private ActivationProgressDialog progressDialog = null;

    @Override
    public void onCreatePreferences(Bundle args, String key) {

    }

    private void bindPreference(Preference preference) {
        prefHelper.updateSummary(preference);
    }

    /**
     * Puts the cursor after the current text in the field's editor.
     */
    private void moveCursorToEnd(EditTextPreference preference) {
        EditText editText = preference.getEditText();
        editText.setSelection(editText.length());
    }

    /**
     * A change to any of these six keys, the acquirer, merchant, secret, terminal or either direct
     * API URL, marks the service inactive and logs that as an analytics event; all other keys are
     * ignored.
     */
    public static void resetMcmActivation(String key) {
        if ("prefMcmAquirerCode".equals(key) || "prefMcmMerchantId"
                .equals(key) || "prefMcmSecretToken".equals(key) ||
                "prefMcmTerminalId".equals(key) || "prefMcmDirectApiUrlA"
                .equals(key) || "prefMcmDirectApiUrlB"
                .equals(key)) {
            AppPreferences.getInstance().setMcmServiceActive(false);
            GoogleAnalyticsEvents.logEvent("masterpass_activated", String.valueOf(false));
        }
    }

    /**
     * Only the fields that depend on activation change; the activation toggle itself is left as it
     * is.
     */
    private void setPreferencesEnabled(boolean value) {
        merchantIdPref.setEnabled(value);
        aquirerCodePref.setEnabled(value);
        secretTokenPref.setEnabled(value);
        terminalIdPref.setEnabled(value);
        serviceActivationPref.setEnabled(value);
    }

    private void startServiceActivation() {
        // Each check shows a warning dialog and stops before any request is sent: first a missing
        // merchant ID, then a missing acquirer code, then no network.
        if (StringUtils.isEmpty(DirectApiSettings.getInstance().getMerchantId(getActivity()))) {
            Log2.verbose(TAG, "Merchant ID empty. Skipping MCM Service activation.");
            getBaseActivity().showDialog(ActionDialog
                            .create(getString(R.string.dialog_warning_title), getString(R.string.merchant_id_mandatory)));
            return;
        }

        if (StringUtils.isEmpty(DirectApiSettings.getInstance().getAcquirerCode(getActivity()))) {
            Log2.verbose(TAG, "No bank selected. Skipping MCM Service activation.");
            getBaseActivity().showDialog(ActionDialog
                            .create(getString(R.string.dialog_warning_title), getString(R.string.warning_bank_missing)));
            return;
        }

        if (NetworkUtils.isOnline(getActivity())) {
            progressDialog = ActivationProgressDialog.newInstance(this);
            // Added under a fixed tag so onResume can find the retained dialog again after
            // recreation.
            getParentFragmentManager().beginTransaction().add(progressDialog, "PROGRESS_DIALOG_FRAGMENT_TAG").commit();
            TransactionRegisterRequest request =
                    new TransactionRegisterRequest(BigDecimal.ZERO, XPayCurrency.CZK, null, null);
            // Registered before the post so the dialog is already subscribed when the response is
            // published.
            EventBusHelper.register(progressDialog);
            EventBusHelper.post(request);
        } else {
            Log2.verbose(TAG, "Device is offline. Skipping MCM Service activation.");
            ActionDialog dialog =
                    ActionDialog.create(getString(R.string.dialog_warning_title),
                                        getString(R.string.settings_mcm_service_activation_offline), 0);
            getBaseActivity().showDialog(dialog);
        }
    }

    private void updateActivationSummary() {
        boolean active = AppPreferences.getInstance().isMcmServiceActive();
        // Picks the active or inactive text from the stored service flag.
        int activationResId = active ? R.string.settings_mcm_service_activation_active :
                R.string.settings_mcm_service_activation_inactive;
        serviceActivationPref.setSummary(activationResId);
    }

    /**
     * If MCM is activated it is enabled.
     */
    private void syncActivation() {
        boolean isActivated = isActivatedPref.isChecked();
        setMcmEnabled(isActivated);
    }

    /**
     * Enable/disable MCM components.
     *
     * @param enable Feature flag.
     */
    private void setMcmEnabled(boolean enable) {
        // Enabling starts the services and schedules the reversal alarm with 0; disabling stops
        // them and cancels the alarm only when reversal is not enabled on its own.
        ServiceScheduler helper = ServiceScheduler.getInstance();
        if (enable) {
            helper.startMcmServices(getActivity());
            helper.scheduleReversalAlarm(getActivity(), 0);
        } else {
            helper.stopMcmServices(getActivity());

            if (!helper.isReversalEnabled()) {
                helper.cancelReversalAlarm(getActivity());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // update progress dialog to new instance
        progressDialog = (ActivationProgressDialog) getParentFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT_TAG");
        if (progressDialog != null) {
            progressDialog.attachTo(this);
        }

        updateActivationSummary();

        // In production the endpoint entry is removed in onCreate, so it is looked up only for
        // other build types, showing the stored environment name or an empty summary.
        if (SmartPosApp.getProfile().buildType != BuildType.PRODUCTION) {
            Preference pref = getPreferenceScreen().findPreference("prefMcmEndpoint");
            pref.setSummary(getPreferenceManager().getSharedPreferences().getString("prefEnvironment", ""));
        }
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        // detach from progress dialog
        if (progressDialog != null) {
            // Detached so a response arriving while paused is held in the dialog rather than
            // handed to this paused fragment.
            progressDialog.attachTo(null);
        }

        super.onPause();
    }

    /**
     * Turns the toggle on if needed, enables the dependent fields and removes the toggle from the
     * screen, then starts the services whatever the toggle's earlier state was.
     */
    public void onWizardFinished(WizardCallingVariant wizardCallingVariant) {
        if (isActivatedPref != null) {
            if (!isActivatedPref.isChecked()) {
                isActivatedPref.setChecked(true);
                setPreferencesEnabled(true);
            }
            getPreferenceScreen().removePreference(isActivatedPref);
        }

        setMcmEnabled(true);
    }

    public void onActivationResponse(TransactionRegisterResponse response) {
        // Any status other than SUCCESS stores the service as inactive.
        boolean success = response.status == ResponseStatus.SUCCESS;
        AppPreferences.getInstance().setMcmServiceActive(success);
        GoogleAnalyticsEvents.logEvent("masterpass_activated", String.valueOf(success));

        // The status ordinal selects the message from statusMessages.
        int messageId = statusMessages.get(response.status.ordinal());
        ActionDialog dialog = ActionDialog
                .create(getString(R.string.settings_mcm_service_activation), getString(messageId));
        getBaseActivity().showDialog(dialog);
        // Cleared because the activation is over; the dialog dismisses itself right after calling
        // here.
        progressDialog = null;
    }

    @Override
    public int getTitleResId() {
        return R.string.title_activity_settings_mcm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_mcm);

        prefHelper = new PreferenceSummaryUpdater(getPreferenceScreen());

        // MCM service activation
        aquirerCodePref = (ListPreference) findPreference("prefMcmAquirerCode");
        // Names and codes come from the profile as two parallel arrays, the name at index i
        // labelling the code at index i.
        aquirerCodePref.setEntries(SmartPosApp.getProfile().getBankNames());
        CharSequence[] aquirerCodes = SmartPosApp.getProfile().getBankCodes();
        aquirerCodePref.setEntryValues(aquirerCodes);

        // Special case for profiles with a single aquirer
        if (aquirerCodes.length == 1) {
            // With a single acquirer the value is set here and the entry is removed below, so the
            // user never has to pick it.
            aquirerCodePref.setValueIndex(0); // set first aquirer code
        }
        bindPreference(aquirerCodePref);

        isActivatedPref = (TwoStatePreference) findPreference("prefMcmIsActivated");
        merchantIdPref = findPreference("prefMcmMerchantId");
        secretTokenPref = findPreference("prefMcmSecretToken");
        terminalIdPref = findPreference("prefMcmTerminalId");
        serviceActivationPref = findPreference("prefMcmServiceActivation");

        // Inside the welcome wizard the toggle is switched on and removed through
        // onWizardFinished; the check that follows then sets the fields' enabled state again from
        // the profile and the stored activation.
        if (getActivity() instanceof WizardActivity) {
            // if it was started from welcome wizard enable these
            onWizardFinished(((WizardActivity) getActivity()).getCallingVariant());
        }

        // enable these only if the profile supports MCM and it is activated
        if (SmartPosApp.getProfile().mcmSupported && AppPreferences.getInstance().isMcmActivated()) {
            setPreferencesEnabled(true);
        } else {
            setPreferencesEnabled(false);
        }

        // The listener runs before the new value is stored, so isChecked() still gives the old
        // state: checked means it is being turned off and the fields are disabled, unchecked means
        // it is being turned on and they are enabled.
        isActivatedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (((CheckBoxPreference) preference).isChecked()) {
                    setPreferencesEnabled(false);
                } else {
                    setPreferencesEnabled(true);
                }
                return true;
            }
        });

        // hide MCM backend options in production builds
        if (SmartPosApp.getProfile().buildType == BuildType.PRODUCTION) {
            // Production builds get no backend entry; onResume depends on this when it skips that
            // entry.
            getPreferenceScreen().removePreference(findPreference("prefMcmEndpoint"));
        }

        // hide aquirer code if there's only one
        if (aquirerCodes.length == 1) {
            getPreferenceScreen().removePreference(findPreference("prefMcmAquirerCode"));
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // handle each preference click
        if ("prefMcmEndpoint".equals(preference.getKey())) {
            startActivity(new Intent(getActivity(), SettingsMcmBackendActivity.class));
            return false;
        }

        // Check for "move cursor to end" preferences
        if (preference instanceof EditTextPreference) {
            moveCursorToEnd((EditTextPreference) preference);
        }

        // Activation is handled differently
        if (preference.getKey().equals("prefMcmIsActivated")) {
            // The toggle starts or stops the services from its current checked state, and the
            // activation entry sends a request; both return false and skip super.
            syncActivation();
            return false;
        } else if (preference == serviceActivationPref) {
            startServiceActivation();
            return false;
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        bindPreference(findPreference(key));

        // Also refreshes the activation text when the stored key mcmServiceActive changes.
        if ("mcmServiceActive".equals(key)) {
            updateActivationSummary();
        }
    }

    /**
     * Progress dialog for one activation request: it subscribes for the response on the event bus
     * and forwards it to whichever fragment is attached, or keeps it until one attaches.
     */
    public static class ActivationProgressDialog extends MessageDialog {

        private static final String TAG = Log2.shortTagOf(ActivationProgressDialog.class);

        private SettingsMcmFragment parentFragment = null;
        private TransactionRegisterResponse pendingResponse = null;

        public static ActivationProgressDialog newInstance(SettingsMcmFragment activity) {
            ActivationProgressDialog dialog = new ActivationProgressDialog();
            // Retained so the same instance, still registered for the response, survives
            // recreation of its host; the fragment link is renewed through attachTo.
            dialog.setRetainInstance(true);

            dialog.attachTo(activity);

            Bundle args = new Bundle();
            args.putCharSequence("title", activity.getString(R.string.settings_mcm_service_activation));
            args.putCharSequence("message", activity.getString(R.string.please_wait));
            args.putBoolean("indeterminate", true);
            dialog.setArguments(args);
            return dialog;
        }

        /**
         * Null detaches. A non-null fragment with a response waiting receives it at once, after
         * which the dialog closes and forgets that response.
         */
        public void attachTo(SettingsMcmFragment activity) {
            parentFragment = activity;

            // pass pending response to the fragment if any
            if (pendingResponse != null && activity != null) {
                activity.onActivationResponse(pendingResponse);
                dismiss();
                pendingResponse = null;
            }
        }

        @Subscribe
        public void onXPayMasterpassTransactionRegisterResponse(TransactionRegisterResponse response) {
            Log2.debug(TAG, "XPayMasterpassTransactionRegister response: " + response);
            // Stored before forwarding so a detached dialog can still deliver it later in
            // attachTo; the unregister means only one response is taken per request.
            pendingResponse = response;
            EventBusHelper.unregister(this);

            if (parentFragment != null) {
                parentFragment.onActivationResponse(response);
                dismiss();
            }
        }
    }
}
