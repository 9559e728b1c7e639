/*
 * Builds the application info settings screen and runs the device block check behind one of its
 * entries. During creation, entries are hidden according to the build profile and the stored block
 * state. Taps either open other settings activities or start a block check. The check reports back
 * to a retained BlockCheckTaskFragment, which holds this screen only weakly. That fragment only
 * passes results to the screen while it is resumed and replays the last one when onResume attaches
 * the screen again. The block entry's enabled state, summary and icon id go into the saved state
 * and are restored in onActivityCreated, so they survive re-creation.
 */
package com.telbelia.mpos.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.telbelia.mpos.api.device.BlockCheckListener;
import com.telbelia.mpos.api.device.DeviceApiResponse;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.logging.BugReportFragment;
import com.telbelia.mpos.controller.ExternalTerminalController;
import com.telbelia.mpos.eventbus.ShowMessageDialog;
import com.telbelia.mpos.eventbus.ShowProgressDialog;
import com.telbelia.mpos.eventbus.TaskResultWithPayload;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CommandLineCheats;
import com.telbelia.mpos.helpers.DeviceBlockChecker;
import com.telbelia.mpos.helpers.PreferenceSummaryUpdater;
import com.telbelia.mpos.kooperativa.SettingsKNZBackendActivity;
import com.telbelia.mpos.profile.BuildType;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.activity.SettingsCommandLineActivity;
import com.telbelia.mpos.ui.activity.SettingsDeviceApiBackendActivity;
import com.telbelia.mpos.ui.activity.SettingsGoogleAnalyticsActivity;
import com.telbelia.mpos.ui.activity.SettingsPresaleCustomizationsActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.MessageDialog;
import com.telbelia.mpos.ui.preference.EditTextPreference;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;

import securetrading.mpos.trust.R;

public class SettingsAppInfoFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        Handler.Callback {

    /**
     * Built over the whole screen in setupPreferences, and used by onSharedPreferenceChanged to
     * refresh the summary of whichever key changed.
     */
    private PreferenceSummaryUpdater preferenceHelper;
    /**
     * Bundle passed to onCreate. Null means this is a first creation, which is the only case where
     * setupPreferences copies the intent's block-check flag into accountBlockTaskLaunch.
     */
    private Bundle savedState;
    /**
     * Looked up before it may be removed from the screen, so the field keeps the object and the
     * block-check code can still update it when it is hidden.
     */
    private Preference blockPreference;
    /**
     * Retained task fragment found or added under "background_task_fragment_tag". It outlives
     * re-creations of this screen and receives the block-check callbacks.
     */
    private BlockCheckTaskFragment backgroundTask;
    /**
     * True when the hosting activity was started with START_ACCOUNT_BLOCK_TASK. It makes the check
     * show a progress dialog and a result dialog. onResult clears it after showing its dialog.
     */
    private boolean accountBlockRequested;
    /**
     * When true, setupPreferences starts the check at once. BlockCheckRunnable.run sets it back to
     * false.
     */
    private boolean accountBlockTaskLaunch;
    /**
     * Progress dialog shown during a check requested through the intent. updateBlockState
     * dismisses it.
     */
    private MessageDialog blockDialog;
    /**
     * Last dialog shown by the event-bus handlers. It is dismissed before a new message dialog
     * replaces it.
     */
    private AppCompatDialogFragment activeDialog;

    private static final String LOG_TAG = Log2.shortTagOf(SettingsAppInfoFragment.class);

    /**
     * Handler whose callback is this fragment. handleMessage returns false, so no message is
     * consumed here.
     */
    private Handler messageHandler = new Handler(this);

    private void refreshPreference(Preference loggingPreference) {
        preferenceHelper.updateSummary(loggingPreference);
    }

    /**
     * Called from onCreate after the XML is inflated. The task fragment has to be found or added
     * first, because the automatic check may start below and hands backgroundTask to
     * DeviceBlockChecker as its listener.
     */
    private void setupPreferences() {
        FragmentManager fm = getFragmentManager();
        backgroundTask = (BlockCheckTaskFragment) fm.findFragmentByTag("background_task_fragment_tag");

        // Create and add the retained fragment.
        if (backgroundTask == null) {
            backgroundTask = new BlockCheckTaskFragment();
            // The transaction is committed rather than executed immediately. A later
            // setupPreferences after re-creation finds the same instance by tag instead of adding
            // a second one.
            fm.beginTransaction().add(backgroundTask, "background_task_fragment_tag").commit();
        }

        preferenceHelper = new PreferenceSummaryUpdater(getPreferenceScreen());

        PreferenceScreen otherSettingsScreen = (PreferenceScreen) findPreference("prefSettingsAppInfo");
        // Production builds hide the device API backend entry.
        if (SmartPosApp.getProfile().buildType == BuildType.PRODUCTION) {
            otherSettingsScreen.removePreference(findPreference("prefDeviceApiSettings"));
        }

        // The KNZ entry needs both the profile's knzSupported flag and a non-production build. For
        // example, knzSupported true on a production build still removes it.
        if (!SmartPosApp.getProfile().knzSupported || SmartPosApp.getProfile().buildType == BuildType.PRODUCTION) {
            otherSettingsScreen.removePreference(findPreference("prefKNZSettings"));
        }

        //No need to show Block device if device is not blocked
        blockPreference = findPreference("prefCheckIfBlockedPreference");
        if (!DeviceBlockChecker.isBlocked()) {
            otherSettingsScreen.removePreference(blockPreference);
        }

        // The extra is read on every creation, but it only drives the automatic start when
        // savedState is null. A restored screen therefore does not launch the check again from the
        // same intent.
        accountBlockRequested = getActivity().getIntent().getBooleanExtra("START_ACCOUNT_BLOCK_TASK", false);
        if (savedState == null) {
            accountBlockTaskLaunch = accountBlockRequested;
        }
        if (accountBlockTaskLaunch) {
            // Goes through the same branch as a user tap, so the automatic start and a manual tap
            // share one code path.
            onPreferenceTreeClick(blockPreference);
        }

        if (SmartPosApp.getProfile().buildType == BuildType.PRODUCTION) {
            otherSettingsScreen.removePreference(findPreference("prefBuildNumber"));
            otherSettingsScreen.removePreference(findPreference("prefSdkVersion"));
        }

        if (SmartPosApp.getProfile().buildType == BuildType.PRODUCTION) {
            otherSettingsScreen.removePreference(findPreference("prefSendLog"));
        }
    }

    /**
     * Runs after onCreate, so the values restored here override whatever setupPreferences left on
     * the block entry.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Warn about OS versions older than KitKat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Preference appVersionPref = findPreference("prefVersion");
            String appVersion = getResources().getString(R.string.app_version);
            String osSupportMessage = getResources().getString(R.string.settings_unsupported_os_version);
            appVersionPref.setSummary(appVersion + "\n" + osSupportMessage);
        }

        if (savedInstanceState != null) {
            // findPreference returns null when setupPreferences removed the entry because the
            // device is not blocked. In that case nothing is restored.
            Preference preference = findPreference("prefCheckIfBlockedPreference");
            if (preference != null) {
                preference.setEnabled(savedInstanceState.getBoolean("blockPreferenceEnabled", true));
                CharSequence title = savedInstanceState.getCharSequence("blockPreferenceSummary");
                if (title != null) {
                    preference.setSummary(title);
                }
                // The icon id is also written back into the preference extras, because a
                // preference only holds the drawable and onSaveInstanceState reads the id from the
                // extras.
                int icon = savedInstanceState.getInt("blockPreferenceIcon", R.drawable.ic_info_bubble_48_black);
                preference.getExtras().putInt("blockPreferenceIcon", icon);
                preference.setIcon(icon);
            }
        }
    }

    /**
     * Writes the keys that onActivityCreated reads back: enabled flag, summary and icon id. It
     * does this only while the block entry is on the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Preference preference = findPreference("prefCheckIfBlockedPreference");
        if (preference != null) {
            outState.putBoolean("blockPreferenceEnabled", preference.isEnabled());

            outState.putCharSequence("blockPreferenceSummary", preference.getSummary());

            int icon = preference.getExtras().getInt("blockPreferenceIcon", R.drawable.ic_info_bubble_48_black);
            outState.putInt("blockPreferenceIcon", icon);
        }

        outState.putBoolean("accountBlockTaskLaunch", accountBlockTaskLaunch);
    }

    /**
     * For example, with the presale flag on, a production build and the cheat off, this returns
     * false. With the flag on and a non-production build, it returns true whatever the cheat says.
     */
    private boolean isPresaleEnabled() {
        // Needs the presale flag plus either the command line cheat or a non-production build
        if (!SmartPosApp.getProfile().presaleCustomizations) {
            return false;
        }
        return CommandLineCheats.getInstance().isPresalesEnabled() || SmartPosApp.getProfile().buildType != BuildType.PRODUCTION;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistered again in onPause, so summaries only follow changes while the screen is in
        // front.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        if (SmartPosApp.getProfile().buildType != BuildType.PRODUCTION) {
            final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            Preference deviceApiPreference = getPreferenceScreen().findPreference("prefDeviceApiSettings");
            // Shows the stored environment name as the summary, or an empty string if none is
            // stored yet.
            deviceApiPreference.setSummary(sharedPreferences.getString("prefDeviceApiEnvironment", ""));
        }

        // Attaching can replay a result that arrived while paused. That updates the block entry
        // and may show a dialog right away.
        backgroundTask.attachHost(this);

        Preference presalePreference = findPreference("prefPresaleCustomizations");
        // Visibility is recomputed on every resume, not only once at creation.
        presalePreference.setVisible(isPresaleEnabled());
    }

    @Override
    public void onPause() {
        // Stop listening for preference changes while paused
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // With no host attached, callbacks arriving while paused are stored in the task fragment
        // instead of touching this screen.
        backgroundTask.attachHost(null);
        super.onPause();
    }

    private CharSequence getBlockSummary(boolean blocked, boolean outOfDate) {
        return DeviceBlockChecker.buildBlockedMessage(getResources(), blocked, outOfDate);
    }

    /**
     * The OK icon is used only when both flags are false. For example, blocked=false with
     * outOfDate=true gives the fail icon.
     */
    private int getBlockIcon(boolean blocked, boolean outOfDate) {
        return !blocked && !outOfDate ? R.drawable.ic_status_ok_hand_48_black : R.drawable.ic_status_fail_hand_48_black;
    }

    /**
     * Retained listener for the device block check. A callback that finds no resumed host stores
     * its name, plus the response for onResult. attachHost then replays it. Only the last pending
     * callback is kept, so a later one overwrites an earlier one.
     */
    public static class BlockCheckTaskFragment extends MessageBusFragment implements BlockCheckListener {

        /**
         * Holds "onError", "onResult" or null. It is cleared once a callback reaches a resumed
         * host.
         */
        private String pendingCallback;
        /**
         * Kept only while an onResult is pending, so it can be passed along on replay.
         */
        DeviceApiResponse response;

        /**
         * Weak reference, so this retained fragment does not keep a destroyed settings screen in
         * memory.
         */
        private WeakReference<SettingsAppInfoFragment> hostRef;

        /**
         * The check started by the last tap. updateBlockState and the host's onDestroy set it back
         * to null.
         */
        private BlockCheckRunnable pendingCheck;

        /**
         * Returns null both when no host is attached and when the host is not resumed. Either case
         * makes the callbacks defer themselves.
         */
        private SettingsAppInfoFragment getHostFragment() {
            if (hostRef == null) {
                return null;
            }

            SettingsAppInfoFragment host = hostRef.get();
            if (host == null) {
                return null;
            } else {
                return host.isResumed() ? host : null;
            }
        }

        /**
         * Passing null detaches the host. Passing a host replays any pending callback. If that
         * host is not resumed yet, the replay just stores itself as pending again.
         */
        public void attachHost(SettingsAppInfoFragment host) {
            if (host == null) {
                hostRef = null;
            } else {
                hostRef = new WeakReference<>(host);
                // if we have pending callbacks - apply them now
                if ("onError".equals(pendingCallback)) {
                    onError();
                } else if ("onResult".equals(pendingCallback)) {
                    onResult(response);
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // retain this fragment
            setRetainInstance(true);
        }

        @Override
        public void onError() {
            SettingsAppInfoFragment  host = getHostFragment();

            // No resumed host, so the error is remembered and replayed by attachHost.
            if (host == null) {
                pendingCallback = "onError";
                return;
            } else {
                pendingCallback = null;
            }

            // After an error, the entry shows the block state last stored in AppPreferences and is
            // enabled again.
            host.refreshBlockState();
            if (host.accountBlockRequested) {
                host.getBaseActivity().showDialog(DeviceBlockChecker.createErrorDialog(getActivity()));
            }
        }

        @Override
        public void onResult(DeviceApiResponse response) {
            SettingsAppInfoFragment host = getHostFragment();
            if (host == null) {
                pendingCallback = "onResult";
                this.response = response;
                return;
            } else {
                pendingCallback = null;
                this.response = null;
            }

            // The result shown comes from the flags stored in AppPreferences, not from fields of
            // the response object.
            boolean blocked = AppPreferences.getInstance().isSmartPosBlocked();
            boolean outOfDate = AppPreferences.getInstance().isSmartPosOutOfDate();
            host.updateBlockState(blocked, outOfDate);

            if (host.accountBlockRequested) {
                if (blocked || outOfDate) {
                    host.getBaseActivity().showDialog(DeviceBlockChecker.createWarningDialog(getActivity(), blocked, outOfDate));
                } else {
                    host.getBaseActivity().showDialog(DeviceBlockChecker.createNotBlockedDialog(getActivity()).create());
                }
                // Cleared so that later manual checks update only the entry and show no dialog.
                host.accountBlockRequested = false;
            }
        }
    }

    /**
     * When the field is empty, for example after re-creation, the dialog is looked up under the
     * "dialog" tag. A found dialog is dismissed only if it still has a live Dialog. The entry is
     * then enabled again and the finished check is forgotten.
     */
    void updateBlockState(boolean blocked, boolean outdated) {
        if (blockDialog == null) {
            blockDialog = (MessageDialog) getFragmentManager().findFragmentByTag("dialog");
        }
        if (blockDialog != null && blockDialog.getDialog() != null) {
            blockDialog.dismiss();
        }
        blockPreference.setEnabled(true);
        applyBlockState(blocked, outdated);

        backgroundTask.pendingCheck = null;
    }

    /**
     * Redraws the entry from the stored flags without running a new check.
     */
    void refreshBlockState() {
        updateBlockState(AppPreferences.getInstance().isSmartPosBlocked(), AppPreferences.getInstance().isSmartPosOutOfDate());
    }

    /**
     * Left empty because the preferences are inflated in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_app_info);

        // Must be stored before setupPreferences, which reads it to decide whether the intent may
        // start the check.
        this.savedState = savedInstanceState;

        setupPreferences();
    }

    @Override
    public void onDestroy() {
        // The retained task fragment outlives this screen, so it must not keep the runnable that
        // refers to it.
        backgroundTask.pendingCheck = null;
        super.onDestroy();
    }

    /**
     * Each branch that opens an activity returns at once, with true or false as written. The
     * block-check branch does not return, so it continues to the later checks and finally to
     * super.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if ("prefGoogleAnalytics".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), SettingsGoogleAnalyticsActivity.class);
            startActivity(intent);
            return true;
        } else if ("prefCommandLine".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), SettingsCommandLineActivity.class);
            startActivity(intent);
            return false;
        } else if ("prefDeviceApiSettings".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), SettingsDeviceApiBackendActivity.class);
            startActivity(intent);
            return false;
        } else if ("prefKNZSettings".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), SettingsKNZBackendActivity.class);
            startActivity(intent);
            return false;
        } else if ("prefPresaleCustomizations".equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), SettingsPresaleCustomizationsActivity.class);
            startActivity(intent);
            return true;
        } else if ("prefCheckIfBlockedPreference".equals(preference.getKey())) {
            // Replaces any earlier check and runs it right away on the calling thread. It marks
            // the entry as busy and then sends the request with backgroundTask as the listener.
            backgroundTask.pendingCheck = new BlockCheckRunnable();
            backgroundTask.pendingCheck.run();
        }
        if ("prefPrivacyPolicy".equals(preference.getKey())) {
            // Open browser with link to the privacy policy
            try {
                String url = getString(R.string.privacy_policy_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                // Without an app that handles ACTION_VIEW, a short toast is shown instead.
                Toast.makeText(getActivity(), "No browser found", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if ("prefSendLog".equals(preference.getKey())) {
            ((BaseActivity) getActivity()).addFragment(BugReportFragment.newInstance("", 20));
        }

        if (preference instanceof EditTextPreference) {
            EditText editText = ((EditTextPreference) preference).getEditText();
            // Puts the cursor after any existing text in the field.
            editText.setSelection(editText.length());
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public int getTitleResId() {
        return R.string.settings_application;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference loggingPreference = findPreference(key);
        refreshPreference(loggingPreference);
    }

    @Subscribe
    public void onShowMessageDialog(TaskResultWithPayload event) {
        // The log line records whether the fragment was resumed, which decides the branch below.
        Log2.verbose(LOG_TAG, "onShowMessageDialog with event '" + event + "' when fragment is " + (isResumed() ? " " : "not ") + "resumed");

        if (isResumed()) {
            // Any dialog currently shown is dismissed first, whether it is the tracked one or one
            // found by the "dialog" tag, so only one message dialog is up at a time.
            DialogFragment existing = activeDialog != null ? activeDialog :
                                      (MessageDialog) getFragmentManager().findFragmentByTag("dialog");
            if (existing != null) {
                existing.dismiss();
            }

            // The payload must be a ShowMessageDialog. Any other payload type fails this cast.
            ShowMessageDialog showEvent = (ShowMessageDialog) event.payload;
            assert showEvent != null;
            activeDialog = ActionDialog.create(showEvent.title, showEvent.message, showEvent.iconId,
                                               showEvent.actionId, showEvent.secondButtonId, showEvent.secondActionId, 0, showEvent.notCancelable);
            getBaseActivity().showDialog(activeDialog);
            // The event's enabled flag also keeps the external terminal awake.
            if (event.enabled) {
                ExternalTerminalController.getInstance().setKeepAwake(true);
            }
            backgroundTask.reset();
        } else {
            // While not resumed, the event is handed to the retained task fragment through
            // addEvent.
            backgroundTask.addEvent(event);
        }
    }

    @Subscribe
    public void onShowProgressDialog(ShowProgressDialog event) {
        // Shows a progress dialog when resumed, or hands the event to the task fragment otherwise,
        // as the message handler does.
        if (isResumed()) {
            activeDialog = MessageDialog.create(event.title, event.message);
            getBaseActivity().showDialog(activeDialog);
        } else {
            backgroundTask.addEvent(event);
        }
    }

    /**
     * Inner class, so it refers to this fragment. run clears accountBlockTaskLaunch first, so the
     * automatic start happens at most once. It then marks the entry as busy before sending the
     * check.
     */
    private class BlockCheckRunnable implements Runnable {

        @Override
        public void run() {
            accountBlockTaskLaunch = false;
            updateBlockPreference();
            DeviceBlockChecker.sendDeviceApiCheck(backgroundTask);
        }

        /**
         * Sets the question-mark icon, records its id in the extras for saving, and disables the
         * entry until a result comes back. A progress dialog is shown only for a check requested
         * through the intent, and an existing MessageDialog under the "dialog" tag is reused
         * instead of stacking a second one.
         */
        void updateBlockPreference() {
            blockPreference.setSummary(R.string.check_if_smartpos_blocked_processing_summary);
            blockPreference.getExtras().putInt("blockPreferenceIcon", R.drawable.ic_question_mark_48_black);
            blockPreference.setIcon(R.drawable.ic_question_mark_48_black);
            blockPreference.setEnabled(false);

            if (accountBlockRequested && blockDialog == null) {
                DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
                if (fragment instanceof MessageDialog) {
                    blockDialog = (MessageDialog) fragment;
                }
                if (blockDialog == null) {
                    blockDialog = DeviceBlockChecker.createProgressDialog(getActivity()).create();
                    getBaseActivity().showDialog(blockDialog);
                }
            }
        }
    }

    /**
     * The icon id is stored in the extras as well as set on the entry, so onSaveInstanceState can
     * save it.
     */
    void applyBlockState(boolean blocked, boolean outdated) {
        int icon = getBlockIcon(blocked, outdated);
        blockPreference.getExtras().putInt("blockPreferenceIcon", icon);
        blockPreference.setIcon(icon);
        blockPreference.setSummary(getBlockSummary(blocked, outdated));
    }

}
