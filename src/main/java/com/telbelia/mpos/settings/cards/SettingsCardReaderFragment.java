/*
 * Drives the card-reader settings screen. It inflates the card preferences, keeps their enabled
 * state in step with the stored terminal address and the cards-activated flag, and starts terminal
 * actions such as update, connection test and subtotal. Picking a terminal in the Bluetooth picker
 * starts a headless activation fragment instead of saving the pick. Later outcomes arrive as
 * numbered messages on a weakly held handler, or as activity results, and these refresh the
 * selection, start an update, bind a printer or return to the dashboard. updatePreferenceState and
 * refreshSelectedDevice call each other, and the picker's selected flag separates program writes
 * from user picks. onCreate must run before onActivityCreated and onResume, because both use the
 * preference fields it looks up.
 */
package com.telbelia.mpos.settings.cards;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.core.FeatureFlags;
import com.telbelia.mpos.dashboard.ActivityAction;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.dashboard.DashboardDialogs;
import com.telbelia.mpos.dashboard.DefaultDialogProvider;
import com.telbelia.mpos.dashboard.DialogProvider;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.helpers.PreferenceSummaryUpdater;
import com.telbelia.mpos.helpers.TerminalTransactionFactory;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.payment.card.PaymentCardActivity;
import com.telbelia.mpos.printing.SettingsPrintingFragment;
import com.telbelia.mpos.profile.BuildType;
import com.telbelia.mpos.settings.cards.activation.ActivationFragment;
import com.telbelia.mpos.settings.cards.activation.ActivationRequest;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.activity.SettingsPmgServerActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.ResultCallback;
import com.telbelia.mpos.ui.fragment.BasePreferenceFragment;
import com.telbelia.mpos.ui.fragment.FragmentListener;
import com.telbelia.mpos.ui.preference.BluetoothDevicePreference;
import com.telbelia.mpos.ui.preference.ListPreference;
import com.telbelia.mpos.update.TerminalUpdateActivity;
import com.telbelia.mpos.util.BluetoothUtils;
import com.telbelia.mpos.wizard.WizardActivity;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.XPaySdk;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;
import com.telbelia.sdk.mpos.util.Log2;
import com.google.common.base.Objects;

import java.lang.ref.WeakReference;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * Implements FragmentListener so it can act as its own default listener; addListener can hand the
 * notifyChanged requests that message 2 produces to another listener.
 */
public class SettingsCardReaderFragment extends BasePreferenceFragment implements FragmentListener {

    private static final String logTag = Log2.shortTagOf(SettingsCardReaderFragment.class);

    /**
     * Created in onCreate with the no-argument Handler constructor, so it runs on the main looper.
     * It serves the message callbacks and the deferred picker reopen in onResume, and is null
     * before onCreate.
     */
    private Handler handler;

    /**
     * These preference fields are looked up once by key in onCreate. They stay valid after
     * removePreference, so updatePreferenceState and configureWizardPreferences still call them on
     * preferences no longer shown.
     */
    private CheckBoxPreference closeBatchUpdatePreference, closeBatchNotificationPreference, cardsActivatedPreference;
    private BluetoothDevicePreference icmpDiscoveryPreference;
    private Preference terminalUpdatePreference, connectionTestPreference, subtotalPreference;
    private Preference pmgSectionPreference;
    private ListPreference closeBatchIntervalPreference;
    /**
     * Points at the headless activation fragment found or added under the tag
     * terminal_activation_fragment; it is re-read in onActivityCreated because recreation does not
     * restore it.
     */
    private Fragment activationFragment;
    private PreferenceSummaryUpdater preferenceHelper;
    /**
     * Created lazily by getDialogProvider; read it through that method, since it is null until the
     * first call.
     */
    private DefaultDialogProvider dialogProvider;

    /**
     * Listener that receives {@link #notifyChanged()} requests; defaults to this fragment.
     */
    private FragmentListener fragmentListener = this;


    /**
     * Turns numbered messages into fragment calls. It holds the fragment only through a
     * WeakReference, so a queued message does not keep a destroyed fragment alive, and a message
     * that arrives after collection is logged and dropped.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<SettingsCardReaderFragment> fragmentRef;

        public MessageHandler(SettingsCardReaderFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingsCardReaderFragment fragment = fragmentRef.get();
            if (fragment == null) {
                Log2.warn(logTag, "SettingsCardReaderFragment#H -- SettingsCardReaderFragment was garbage collected");
            } else {
                switch (msg.what) {
                    // Goes to fragmentListener, which is this fragment unless addListener
                    // installed another one.
                    case 2:
                        fragment.fragmentListener.notifyChanged();
                        break;
                    case 3:
                        // false marks the update as not started by a user click, unlike the call
                        // in onPreferenceTreeClick.
                        fragment.startTerminalUpdate(false);
                        break;
                    case 4:
                        fragment.handleActivationFailure();
                        break;
                    case 6:
                        ((Refreshable) fragment.getActivity()).showBugReportDialog();
                        break;
                    case 7:
                        fragment.refreshSelectedDevice();
                        break;
                    case 8:
                        fragment.disableCloseBatchUpdate();
                        break;
                    case 9:
                        // Code 9 expects msg.obj to be an Object[] holding a BluetoothDevice and
                        // then an XPayExternalDevice; any other shape fails with a
                        // ClassCastException.
                        Object[] fields = (Object[]) msg.obj;
                        BluetoothDevice device = (BluetoothDevice) fields[0];
                        XPayExternalDevice type = (XPayExternalDevice) fields[1];
                        fragment.bindDevice(device, type);
                        break;
                    // Codes not listed, such as 5, are ignored.
                    default:
                        break;
                }
            }
        }
    }


    /**
     * An empty state posted when the activation of the payment terminal fails.
     */
    public static class EmptyState implements Parcelable {

        /**
         * Builds a new EmptyState without reading the parcel, which matches writeToParcel writing
         * nothing.
         */
        public static final Creator<EmptyState> CREATOR = new Creator() {
            public EmptyState createFromParcel(Parcel in) {
                return new EmptyState();
            }

            public EmptyState[] newArray(int size) {
                return new EmptyState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel self, int flags) {
            // Nothing to store
        }
    }

    /**
     * Starts activation process of the given Bluetooth device.
     *
     * @param device the device to bind
     */
    private void activateDevice(BluetoothDeviceInfo device) {
        // Returns early when detached, because the fragment manager used below comes from the
        // activity.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            Log2.warn(logTag, "activateDevice '" + device + "' called when this fragment is not associated with any activity. Skipping this request");
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Only one activation may run at a time. An existing fragment under this tag means one is
        // pending, so the request is dropped and the field keeps pointing at the pending fragment.
        activationFragment = fragmentManager.findFragmentByTag("terminal_activation_fragment");
        if (activationFragment != null) {
            Log2.warn(logTag, "activateDevice '" + device + "' called when another activation was already pending. Skipping this request");
            return;
        }

        // Keep-awake is turned on here and turned off again in handleActivationFailure.
        ExternalTerminalController.getInstance().setKeepAwake(true);

        // The kernel device type is detected from the chosen address. The previously stored
        // address is read before activation starts and is passed along separately, so the
        // activation sees both the old and the new terminal.
        XPayExternalDevice kernelDeviceType = XPayExternalDevice.detect(activity, device.getAddress());
        String previousDeviceAddress = AppPreferences.getInstance().getIcmpDeviceAddress();
        ActivationRequest activationRequest = new ActivationRequest(kernelDeviceType, device.getExternalDeviceName(), device.getAddress());

        // Apart from the first number, the codes passed here are the same values that
        // MessageHandler switches on.
        activationFragment = ActivationFragment.newInstance(
                activationRequest, previousDeviceAddress,
                131074, 2,
                3, 7,
                8, 9);

        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, where commit would throw IllegalStateException. The fragment is added by tag
        // only, so later lookups find it.
        fragmentManager.beginTransaction().add(activationFragment, "terminal_activation_fragment").commitAllowingStateLoss();
    }

    /**
     * Runs action only when the terminal reports CONNECTED and is not busy. A busy terminal gets
     * the busy dialog. A disconnected terminal gets the unsupported-terminal dialog when the
     * stored type is iCMP, and the not-connected dialog otherwise. title is used only in log text.
     */
    private void runDeviceAction(String title, ActivityAction action) {
        if (isDeviceConnected()) {
            if (isTerminalIdle()) {
                action.onAction(getBaseActivity());
            } else {
                Log2.warn(logTag, "Terminal is busy, unable to start " + title + " action!");
                DashboardDialogs.showBusyDialog(getBaseActivity());
            }
        } else {
            Log2.warn(logTag, "Unable to start " + title + " action. Terminal is not connected, waiting for its connection");
            if (AppPreferences.getInstance().isIcmpDeviceType()) {
                getBaseActivity().showDialog(getDialogProvider().unsupportedTerminalDialog(getBaseActivity()));
            } else {
                getBaseActivity().showDialog(getDialogProvider().notConnectedDialog(getBaseActivity()));
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before any findPreference call below.
        addPreferencesFromResource(R.xml.settings_icmp);

        handler = new MessageHandler(this);
        preferenceHelper = new PreferenceSummaryUpdater(getPreferenceScreen());
        // Link to the preferences we use extensively
        icmpDiscoveryPreference = (BluetoothDevicePreference) getPreferenceScreen().findPreference("prefIcmpDiscovery");
        terminalUpdatePreference = getPreferenceScreen().findPreference("prefTerminalUpdate");
        connectionTestPreference = getPreferenceScreen().findPreference("prefConnectionTest");
        subtotalPreference = getPreferenceScreen().findPreference("prefSubtotal");

        closeBatchIntervalPreference = (ListPreference) getPreferenceScreen().findPreference("prefCloseBatchNotifyInterval");
        closeBatchUpdatePreference = (CheckBoxPreference) getPreferenceScreen().findPreference("prefCloseBatchTerminalUpdate");
        closeBatchNotificationPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("prefCloseBatchSystemNotificationEnabled");
        pmgSectionPreference = getPreferenceScreen().findPreference("prefPmgSection");
        cardsActivatedPreference = (CheckBoxPreference) findPreference("prefCardsIsActivated");

        // The summary is built once here by SupportedDevicesFormatter and is not refreshed later.
        getPreferenceScreen().findPreference("prefSupportedPrinters").setSummary(new SupportedDevicesFormatter(getActivity()).getDescription());

        // The PMG server section is hidden in production builds; onResume likewise fills its
        // summary only outside production.
        if (SmartPosApp.getProfile().buildType == BuildType.PRODUCTION) {
            pmgSectionPreference.setVisible(false);
        }

        // Toggling the checkbox updates the dependent preferences at once. Returning true lets the
        // checkbox store the new value.
        cardsActivatedPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setCardsEnabled((Boolean) newValue);
                return true;
            }
        });

        icmpDiscoveryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // With Bluetooth off, the picker dialog is hidden and enabling is requested with
                // request code 1, which onActivityResult handles. With no known devices, the
                // dialog is closed and a pairing hint is shown instead.
                if (!BluetoothUtils.isBluetoothEnabled()) {
                    icmpDiscoveryPreference.getDialog().hide();
                    Intent bluetoothActivationIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(bluetoothActivationIntent, 1);
                } else {
                    if (PaymentDeviceRegistry.hasDevices()) {
                        refreshTerminalList();
                    } else {
                        icmpDiscoveryPreference.getDialog().dismiss();
                        showNoTerminalDialog();
                    }
                }

                return true;
            }
        });

        icmpDiscoveryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // selected is true only while updatePreferenceState writes the value itself, so
                // only a user pick reaches activateDevice.
                if (!icmpDiscoveryPreference.selected) {
                    Log2.debug(logTag, "User selected terminal with MAC address " + newValue);
                    String address = newValue.toString();
                    activateDevice(icmpDiscoveryPreference.findDeviceByAddress(address));
                }

                // Returning false keeps the picked address from being stored. The preference keeps
                // its old value until the program sets it through updatePreferenceState.
                return false;
            }
        });

        closeBatchIntervalPreference.setValue(String.valueOf(FeatureFlags.getPinRetryCount()));

        // Entry labels are built from the numeric values. A positive value such as 12 is formatted
        // with h_long_format and 12, while 0 or a negative value maps to the never string. A value
        // that is not an integer makes parseInt throw NumberFormatException, and onCreate fails.
        final String[] closeBatchIntervalValues = getResources().getStringArray(R.array.closeBatchIntervalValues);
        final CharSequence[] closeBatchIntervalNames = new CharSequence[closeBatchIntervalValues.length];

        for (int i = 0; i < closeBatchIntervalValues.length; i++) {
            int closeBatchIntValue = Integer.parseInt(closeBatchIntervalValues[i]);
            if (closeBatchIntValue > 0) {
                closeBatchIntervalNames[i] = getString(R.string.h_long_format, closeBatchIntValue);
            } else {
                closeBatchIntervalNames[i] = getString(R.string.never);
            }
        }

        closeBatchIntervalPreference.setEntries(closeBatchIntervalNames);

        // Sets the summary to the label at the same index as the new value. A value not in the
        // array leaves the summary unchanged, and returning true still lets it be saved.
        final Preference.OnPreferenceChangeListener closeBatchIntervalListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                for (int i = 0; i < closeBatchIntervalValues.length; i++) {
                    if (closeBatchIntervalValues[i].equals(newValue)) {
                        closeBatchIntervalPreference.setSummary(closeBatchIntervalNames[i]);
                        break;
                    }
                }
                return true;
            }
        };

        closeBatchIntervalPreference.setOnPreferenceChangeListener(closeBatchIntervalListener);
        // Called once by hand so the summary matches the value set above before any user change;
        // setValue alone does not fire the listener.
        closeBatchIntervalListener.onPreferenceChange(closeBatchIntervalPreference, String.valueOf(FeatureFlags.getPinRetryCount()));
        syncPreference(closeBatchIntervalPreference);

        // Feature switches come from app resources. Disabled close-batch notifications and
        // subtotal are taken off the screen, and the close-batch update option is removed when the
        // profile disables close batch.
        Resources resources = SmartPosApp.getContext().getResources();

        if (!resources.getBoolean(R.bool.feature_closebatch_notifications)) {
            getPreferenceScreen().removePreference(closeBatchIntervalPreference);
            getPreferenceScreen().removePreference(closeBatchNotificationPreference);
        }

        if (!resources.getBoolean(R.bool.feature_subtotal)) {
            getPreferenceScreen().removePreference(subtotalPreference);
        }

        if (!SmartPosApp.getProfile().closeBatchEnabled) {
            getPreferenceScreen().removePreference(closeBatchUpdatePreference);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Subscribe to core messages
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(2));
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(3));
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(4));
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(6));
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(7));
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(8));
        ((ResultCallback) getActivity()).onMessage(handler.obtainMessage(9));

        // Picks up a pending activation fragment that survived recreation, since the field itself
        // is not saved.
        activationFragment = getActivity().getSupportFragmentManager().findFragmentByTag("terminal_activation_fragment");

        // refreshTerminalList ends with refreshSelectedDevice as well, so the selection is
        // refreshed before and after the device list is loaded.
        refreshSelectedDevice();
        refreshTerminalList();

        // The checkbox is set from the stored flag, and setCardsEnabled is called directly because
        // setChecked does not fire the change listener.
        boolean terminalsActivated = AppPreferences.getInstance().isCardsActivated();
        cardsActivatedPreference.setChecked(terminalsActivated);
        setCardsEnabled(terminalsActivated);

        // Inside the wizard, cards are forced on and the advanced options are removed.
        if (getActivity() instanceof WizardActivity) {
            configureWizardPreferences();
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Passes the stored address so the dependent actions depend on both it and enabled, while the
     * picker and the PMG section depend on enabled alone.
     */
    private void setCardsEnabled(boolean enabled) {
        updatePreferenceState(AppPreferences.getInstance().getIcmpDeviceAddress(), enabled);
        icmpDiscoveryPreference.setEnabled(enabled);
        pmgSectionPreference.setEnabled(enabled);
    }

    /**
     * Sets every item animation duration to zero and turns off change animations, so the removals
     * below appear without animation.
     */
    private void configureWizardPreferences() {
        if (getView() != null) {
            RecyclerView recyclerView = getView().findViewById(R.id.recycler_view);
            recyclerView.getItemAnimator().setChangeDuration(0);
            recyclerView.getItemAnimator().setRemoveDuration(0);
            recyclerView.getItemAnimator().setAddDuration(0);
            recyclerView.getItemAnimator().setMoveDuration(0);
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // When cards are off, they are switched on in the checkbox, in the dependent preferences
        // and through toggleCardAcceptance. Only then is the checkbox removed, leaving the wizard
        // user no way to turn cards off here.
        if (!cardsActivatedPreference.isChecked()) {
            cardsActivatedPreference.setChecked(true);
            setCardsEnabled(true);
            toggleCardAcceptance();
        }

        getPreferenceScreen().removePreference(cardsActivatedPreference);
        getPreferenceScreen().removePreference(terminalUpdatePreference);
        getPreferenceScreen().removePreference(connectionTestPreference);
        getPreferenceScreen().removePreference(subtotalPreference);
        getPreferenceScreen().removePreference(closeBatchIntervalPreference);
        getPreferenceScreen().removePreference(closeBatchUpdatePreference);
        getPreferenceScreen().removePreference(closeBatchNotificationPreference);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The device list is reloaded each time the screen returns, so the picker reflects the
        // registry as it is now.
        refreshTerminalList();
        // An open picker is closed and then reopened on the next handler turn, after onResume
        // returns, so it shows the list just loaded.
        if (icmpDiscoveryPreference.getDialog() != null && icmpDiscoveryPreference.getDialog().isShowing()) {
            icmpDiscoveryPreference.getDialog().dismiss();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    icmpDiscoveryPreference.showDeviceDialog();
                }
            });
        }
        if (SmartPosApp.getProfile().buildType != BuildType.PRODUCTION) {
            pmgSectionPreference.setSummary(AppPreferences.getInstance().getPmgEnvironmentName());
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 1 is the Bluetooth-enable request made by the picker click listener.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // User has turned bluetooth on via the Intent sent above. We can now check bonded devices!
                    if (PaymentDeviceRegistry.hasDevices()) {
                        refreshTerminalList();
                        icmpDiscoveryPreference.showDeviceDialog();
                    } else {
                        // No bonded devices, ask the user to pair a terminal first.
                        icmpDiscoveryPreference.getDialog().dismiss();
                        showNoTerminalDialog();
                    }
                } else {
                    // Bluetooth was left off, so the picker is closed and nothing is activated.
                    icmpDiscoveryPreference.getDialog().dismiss();
                    Log2.debug(logTag, "Bluetooth was not turned on when requested - cannot activate device now");
                }
                break;
            // Code 6 shows the bug report dialog only when the result code is also 6.
            case 6:
                if (resultCode == 6) {
                    ((Refreshable) getActivity()).showBugReportDialog();
                }
                break;
            // Code 4 is the terminal update started by startTerminalUpdate. Any result, success or
            // not, goes through handleActivationFailure.
            case 4:
                handleActivationFailure();
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * refreshSelectedDevice passes the resolved device name here, and it becomes the picker's
     * summary.
     */
    void setIcmpDiscoveryAddress(String address) {
        preferenceHelper.updateSummaryWithValue(icmpDiscoveryPreference, address);
    }

    /**
     * Reads the stored address, resolves its name and updates the picker. If the picker's value
     * differs from the stored address, updatePreferenceState writes it and calls back here. On
     * that second pass the values match, so the mutual calls stop as long as the picker returns
     * the value it was given. Example: stored A, picker B, so the picker is set to A; re-entry
     * finds A equals A and only sets the summary.
     */
    void refreshSelectedDevice() {
        String icmpDiscoveryAddress = AppPreferences.getInstance().getIcmpDeviceAddress();
        String deviceName = PaymentDeviceRegistry.resolveDeviceName(icmpDiscoveryAddress);

        String value = icmpDiscoveryPreference.getValue();
        // Only update the device state when the device has changed
        if (!Objects.equal(value, icmpDiscoveryAddress)) {
            updatePreferenceState(icmpDiscoveryAddress, cardsActivatedPreference.isChecked());
        }
        setIcmpDiscoveryAddress(deviceName);
    }

    /**
     * Loads the registry's devices into the picker, then refreshes the selection so the summary
     * matches the new list.
     */
    private void refreshTerminalList() {
        List<BluetoothDeviceInfo> deviceAddresses = PaymentDeviceRegistry.getDevices();
        icmpDiscoveryPreference.setDevices(deviceAddresses);
        refreshSelectedDevice();
        Log2.verbose(logTag, "Available payment terminals: " + deviceAddresses);
    }

    /**
     * Dependent actions are enabled only when an address is stored and cards are on. A null
     * address disables them and leaves the selection untouched. closeBatchUpdatePreference follows
     * deviceEnabled only when the profile's closeBatchEnabled is true.
     */
    private void updatePreferenceState(String deviceAddress, boolean enabled) {
        // Example: a stored address with enabled false gives deviceEnabled false, so every
        // dependent action is disabled even though the picker value is still written below.
        boolean deviceEnabled = deviceAddress != null && enabled;
        terminalUpdatePreference.setEnabled(deviceEnabled);
        connectionTestPreference.setEnabled(deviceEnabled);
        subtotalPreference.setEnabled(deviceEnabled);
        closeBatchIntervalPreference.setEnabled(deviceEnabled);
        closeBatchNotificationPreference.setEnabled(deviceEnabled);
        if (SmartPosApp.getProfile().closeBatchEnabled) {
            closeBatchUpdatePreference.setEnabled(deviceEnabled);
        }
        if (deviceAddress == null) {
            return;
        }
        icmpDiscoveryPreference.selected = true; // Tells the change listener that the value is set by the program, not by the user.
        icmpDiscoveryPreference.setValue(deviceAddress);
        icmpDiscoveryPreference.selected = false;
        refreshSelectedDevice(); // This will also set the name of the selected device for the user to see.
    }

    /**
     * Fills the summary from the preference's current value through the shared summary helper.
     */
    private void syncPreference(Preference preference) {
        preferenceHelper.updateSummary(preference);
    }

    /**
     * Returns without a dialog when detached; otherwise shows a message dialog with a single OK
     * button.
     */
    private void showNoTerminalDialog() {
        Log2.verbose(logTag, "No payment terminal available when showing 'Select payment terminal' dialog");
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }

        activity.showDialog(new ActionDialog.MessageDialogBuilder()
                .setTitle(getString(R.string.device_list_empty_message))
                .setMessage(getString(R.string.activation_help_pair))
                .setPositiveButton(R.string.ok, -1)
                .create());
    }

    /**
     * Only clears the checkbox; this is reached through message 8.
     */
    private void disableCloseBatchUpdate() {
        closeBatchUpdatePreference.setChecked(false);
    }

    /**
     * Reverses the keep-awake set in activateDevice, posts an EmptyState on the event bus, and
     * then returns to the dashboard.
     */
    private void handleActivationFailure() {
        ExternalTerminalController.getInstance().setKeepAwake(false);
        EventBusHelper.post(new EmptyState());
        try {
            notifyChanged();
        } catch (IllegalStateException e) {
            // Thrown when this fragment is no longer attached.
            Log2.error(logTag, e.getMessage());
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.title_activity_settings_payment_cards;
    }

    /**
     * Pops every back-stack entry of the parent fragment manager, then starts DashboardActivity
     * with FLAG_ACTIVITY_CLEAR_TOP. That flag brings an existing dashboard in the task forward and
     * finishes the activities above it. getParentFragmentManager throws IllegalStateException when
     * the fragment is detached.
     */
    @Override
    public void notifyChanged() {
        getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Intent dashboardIntent = new Intent(getActivity(), DashboardActivity.class);
        dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(dashboardIntent);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sets the listener that receives {@link #notifyChanged()} requests.
     *
     * @param listeningFragment the listener, or {@code null} to use this fragment
     */
    @Override
    public void addListener(FragmentListener listeningFragment) {
        fragmentListener = listeningFragment == null ? this : listeningFragment;
    }

    /**
     * Routes a click by key or by preference identity; every path still calls super so the default
     * handling runs.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if ("prefPmgSection".equals(preference.getKey())) {
            Intent i = new Intent(getActivity(), SettingsPmgServerActivity.class);
            startActivity(i);
        } else if ("prefCardsIsActivated".equals(preference.getKey())) {
            toggleCardAcceptance();
        } else if (preference == terminalUpdatePreference) {
            // The last click time is kept in the preference's extras Bundle and defaults to 0, so
            // the first click always passes. Example: clicks at t and t+400 ms give 400, which is
            // not over 1000, so the second is ignored; a click at t+1500 is accepted.
            long lastCheckDate = terminalUpdatePreference.getExtras().getLong("lastUpdateTime", 0);

            // Ignore repeated requests within one second (double click).
            if (System.currentTimeMillis() - lastCheckDate > 1000) {
                terminalUpdatePreference.getExtras().putLong("lastUpdateTime", System.currentTimeMillis());
                startTerminalUpdate(true);
            } else {
                Log2.warn(logTag, "Ignoring terminal update request because last terminal update request was performed less than one second ago - seems like double click");
            }
        } else if (preference == connectionTestPreference) {
            ActivityAction a = new ActivityAction() {
                @Override
                public void onAction(BaseActivity activity) {
                    // Creates a handshake transaction and saves it before reading its id. The id
                    // and a HANDSHAKE request go to PaymentCardActivity, which runs the test.
                    Transaction transaction = TerminalTransactionFactory.getInstance().createHandshake();
                    new TransactionProvider(getActivity()).create(transaction);
                    TransactionRequest transactionRequest = new TransactionRequest(XPayTransactionType.HANDSHAKE, GoogleAnalyticsEvents.PaymentType.UNSPECIFIED, PaymentMethodEnum.CARD,
                            new InventoryItemProvider(getContext()).getAttachedItems());
                    Intent paymentCardIntent = new Intent(getActivity(), PaymentCardActivity.class);
                    paymentCardIntent.putExtra("transactionIdDb", transaction.getId());
                    paymentCardIntent.putExtra("transaction_request", transactionRequest);
                    paymentCardIntent.putExtra("title", R.string.connection_test);
                    startActivity(paymentCardIntent);
                }
            };
            runDeviceAction("Connection Test", a);
        } else if (preference == subtotalPreference) {
            ActivityAction a = new ActivityAction() {
                @Override
                public void onAction(BaseActivity activity) {
                    // Same flow as the connection test, but with a subtotal transaction, the
                    // SUBTOTAL type and its own title.
                    Transaction transaction = TerminalTransactionFactory.getInstance().createSubtotal();
                    new TransactionProvider(getActivity()).create(transaction);
                    TransactionRequest transactionRequest = new TransactionRequest(XPayTransactionType.SUBTOTAL, GoogleAnalyticsEvents.PaymentType.UNSPECIFIED, PaymentMethodEnum.CARD,
                            new InventoryItemProvider(getContext()).getAttachedItems());
                    Intent paymentCardIntent = new Intent(getContext(), PaymentCardActivity.class);
                    paymentCardIntent.putExtra("title", R.string.subtotal);
                    paymentCardIntent.putExtra("transactionIdDb", transaction.getId());
                    paymentCardIntent.putExtra("transaction_request", transactionRequest);
                    startActivity(paymentCardIntent);
                }
            };
            runDeviceAction("Subtotal", a);
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Shows the busy dialog when the terminal is busy. Otherwise it needs a stored device type,
     * and without one it throws IllegalStateException. The result returns with request code 4.
     */
    private void startTerminalUpdate(boolean explicitAction) {
        if (ExternalDeviceMonitor.getInstance().isTerminalBusy()) {
            Log2.warn(logTag, "Terminal is busy, unable to start update action!");
            ActionDialog dialog = ActionDialog.create(getString(R.string.terminal_busy), getString(R.string.terminal_busy_description), 0);
            getBaseActivity().showDialog(dialog);
        } else {

            XPayExternalDevice deviceType = AppPreferences.getInstance().getExternalDeviceType();
            if (deviceType == null) {
                throw new IllegalStateException("#doTerminalUpdate called when there is no activated device type stored in the SettingsHelper");
            }

            startActivityForResult(TerminalUpdateActivity.newIntent(getActivity(), deviceType, explicitAction, 4), 4);
        }
    }

    /**
     * Reached through message 9; passes the device and its type to the printing settings.
     */
    private void bindDevice(BluetoothDevice device, XPayExternalDevice type) {
        SettingsPrintingFragment.setBluetoothPrinter(device, type);
    }

    private boolean isDeviceConnected() {
        return ExternalDeviceMonitor.getInstance().getExternalDeviceState().status == XPayExternalDeviceStatus.CONNECTED;
    }

    private boolean isTerminalIdle() {
        return !ExternalDeviceMonitor.getInstance().isTerminalBusy();
    }

    /**
     * Creates the provider on first use and reuses it after that.
     */
    private DialogProvider getDialogProvider() {
        if (dialogProvider == null) {
            dialogProvider = new DefaultDialogProvider();
        }
        return dialogProvider;
    }

    /**
     * Acts on the stored cards flag. When the flag is set and a device type is stored, it builds a
     * BluetoothDeviceInfo from the stored address and type and activates it through the
     * controller. When the flag is clear, it deactivates through the SDK, even with no device
     * type. The processing toast appears only when a type is stored.
     */
    private void toggleCardAcceptance() {
        boolean cardAcceptanceEnabled = AppPreferences.getInstance().isCardsActivated();
        Log2.debug(logTag, "User want to toggle acceptance of cards. Cards are now " + (cardAcceptanceEnabled ? "disabled and will be enabled." : "enabled and will be disabled."));
        XPayExternalDevice deviceType = AppPreferences.getInstance().getExternalDeviceType();
        if (deviceType != null) {
            showProcessingToast();
        }
        if (cardAcceptanceEnabled) {
            if (deviceType != null) {
                ExternalDeviceMonitor.getInstance();
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                // getRemoteDevice throws IllegalArgumentException if the stored address is not a
                // valid Bluetooth MAC address.
                BluetoothDevice device = btAdapter.getRemoteDevice(AppPreferences.getInstance().getIcmpDeviceAddress());
                BluetoothDeviceInfo di = new BluetoothDeviceInfo(device, deviceType);
                ExternalTerminalController.getInstance().activateDevice(di);
            }
        } else {
            XPaySdk.getInstance().deactivateDevice();
        }
    }

    private void showProcessingToast() {
        Toast.makeText(getActivity(), getString(R.string.processing), Toast.LENGTH_SHORT).show();
    }
}
