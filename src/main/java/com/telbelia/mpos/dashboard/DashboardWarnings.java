/*
 * Picks the single banner warning the dashboard shows, or null if none applies. It tries, in
 * order, a blocked app, Bluetooth or reader connection, a due close batch, a pending terminal
 * update and an outdated app, and returns the first that applies. Each check is a WarningSource
 * whose getWarning reads preferences, feature flags and trackers at the moment it runs, and whose
 * click listener calls the matching WarningActions method. getWarning records when the last check
 * ran; snooze pushes that time five seconds ahead and asks the presenter for a delayed message.
 */
package com.telbelia.mpos.dashboard;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telbelia.mpos.core.FeatureFlags;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.model.TerminalUpdateRecord;
import com.telbelia.mpos.util.CloseBatchTracker;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.TerminalUpdateTracker;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.XPayUpdateCategory;

import securetrading.mpos.trust.R;

class DashboardWarnings {

    /**
     * Milliseconds since the epoch of the last check, shared by all callers. It is -1 before the
     * first check, and after snooze it holds a time up to five seconds in the future.
     */
    private static long lastCheckTime = -1;

    /**
     * During a snooze, the returned value lies ahead of System.currentTimeMillis().
     */
    static long getLastCheckTime() {
        return lastCheckTime;
    }

    /**
     * Stamps the time before evaluating, so the value marks when the check started rather than
     * when it finished.
     */
    static DashboardWarning getWarning(Context context, final WarningActions actions) {
        lastCheckTime = System.currentTimeMillis();
        // The order sets priority: a blocked app hides every other warning, and the outdated-app
        // message shows only when nothing else applies.
        return firstWarning(
                blockedWarning(context, actions),
                bluetoothWarning(context, actions),
                batchWarning(context, actions),
                updateWarning(context, actions),
                outOfDateWarning(context, actions));
    }

    /**
     * Stops at the first non-null result, so later sources are never asked. With no sources, or
     * when all return null, the result is null.
     */
    private static DashboardWarning firstWarning(WarningSource ... sources) {
        for (WarningSource source : sources) {
            DashboardWarning warning = source.getWarning();
            if (warning != null) {
                return warning;
            }
        }
        return null;
    }

    /**
     * Sets the check time 5000 ms ahead and schedules a presenter message after the same delay.
     */
    static void snooze(DashboardStatusPresenter presenter) {
        long fiveSeconds = 5000L;
        lastCheckTime = System.currentTimeMillis() + fiveSeconds;
        presenter.postDelayedMessage(fiveSeconds);
    }

    /**
     * A deferred check, so firstWarning can skip the later sources once one returns a warning.
     */
    private interface WarningSource {
        DashboardWarning getWarning();
    }

    /**
     * A message for a blocked smart pos app.
     */
    private static WarningSource blockedWarning(final Context context, final WarningActions actions) {
        return new WarningSource() {
            @Override public DashboardWarning getWarning() {
                // A blocked app gives a red warning whose click calls openAppSettings.
                if (AppPreferences.getInstance().isSmartPosBlocked()) {
                    CharSequence text = context.getString(R.string.blocked_app_notify_text);
                    View.OnClickListener action = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actions.openAppSettings();
                        }
                    };
                    return new DashboardWarning(ContextCompat.getColor(context, R.color.red), text, action);
                }
                return null;
            }
        };
    }

    /**
     * Bluetooth state actions. Either: 1 Bluetooth is switched off 2 the external device is not connected
     */
    private static WarningSource bluetoothWarning(final Context context, final WarningActions actions) {
        return new WarningSource() {
            @Override public DashboardWarning getWarning() {
                // getDefaultAdapter returns null on devices without Bluetooth. In that case, or
                // when the app is not ready for transactions, there is no warning.
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter == null || !FeatureFlags.isReadyForTransactions()) {
                    return null;
                }
                Resources res = context.getResources();
                int backgroundColor = ContextCompat.getColor(context, R.color.red);
                // Only STATE_OFF leads to the enable-Bluetooth prompt. The turning-on, turning-off
                // and on states fall through to the reader check.
                if (btAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    CharSequence text = res.getText(R.string.external_device_not_available_bt_off);
                    View.OnClickListener action = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actions.enableBluetooth();
                        }
                    };
                    return new DashboardWarning(backgroundColor, text, action);
                } else {
                    // With Bluetooth not off, any reader status other than CONNECTED gives a red
                    // warning whose click calls refreshLocation.
                    if (ExternalDeviceMonitor.getInstance().getExternalDeviceState().status
                            != XPayExternalDeviceStatus.CONNECTED) {
                        String detail = res.getString(R.string.external_device_not_available_bt_on);
                        View.OnClickListener action = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                actions.refreshLocation();
                            }
                        };
                        return new DashboardWarning(backgroundColor, detail, action);
                    }
                    return null;
                }
            }
        };
    }

    /**
     * Shows warning for close batch, but only if feature enabled
     */
    private static WarningSource batchWarning(final Context context, final WarningActions actions) {
        return new WarningSource() {
            @Override public DashboardWarning getWarning() {
                // Needs both the offline mode flag and transaction readiness before it asks the
                // close-batch tracker whether a batch is due; the resulting warning is yellow.
                if (FeatureFlags.offlineModeEnabled && FeatureFlags.isReadyForTransactions()) {
                    if (CloseBatchTracker.getInstance().getCloseBatchStatus().due) {
                        CharSequence text = context.getString(R.string.close_batch_notify_text);
                        View.OnClickListener action = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                actions.closeBatch();
                            }
                        };
                        int color = ContextCompat.getColor(context, R.color.warning_yellow);
                        return new DashboardWarning(color, text, action);
                    }
                }
                return null;
            }
        };
    }

    /**
     * Dashboard warning for a pending terminal update.
     */
    private static WarningSource updateWarning(final Context context, final WarningActions actions) {
        return new WarningSource() {
            @Override public DashboardWarning getWarning() {
                // Gated on the receiptPrintingEnabled flag plus readiness. It also needs a saved
                // device address, because update records are looked up by that address.
                if (FeatureFlags.receiptPrintingEnabled && FeatureFlags.isReadyForTransactions()) {
                    TerminalUpdateTracker updateTracker = TerminalUpdateTracker.getInstance();
                    String address = AppPreferences.getInstance().getIcmpDeviceAddress();
                    if (address == null) {
                        return null;
                    }
                    CharSequence text;
                    TerminalUpdateRecord record = updateTracker.getTerminalInformationRecord(address);
                    // A stored record chooses the text. Configuration updates get a fixed text,
                    // and other categories get a text containing the formatted
                    // must-be-installed-before date.
                    if (record != null) {
                        if (record.getUpdateCategory() == XPayUpdateCategory.CONFIGURATION) {
                            text = context.getString(R.string.update_configuration_notify_text);
                        } else {
                            String date = DisplayFormatter.formatDate(record.getMustBeInstalledBefore(), "");
                            text = context.getString(R.string.update_software_notify_text, date);
                        }
                    } else {
                        if (updateTracker.needsUpdate(address)) {
                            return null;
                        }
                        text = context.getText(R.string.update_notify_text);
                    }
                    View.OnClickListener action = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actions.startTerminalUpdate();
                        }
                    };
                    // Every update warning, whichever text it carries, is yellow and calls
                    // startTerminalUpdate on click.
                    int color = ContextCompat.getColor(context, R.color.warning_yellow);
                    return new DashboardWarning(color, text, action);
                }
                return null;
            }
        };
    }

    /**
     * A message for an out of date smart pos app.
     */
    private static WarningSource outOfDateWarning(final Context context, final WarningActions actions) {
        return new WarningSource() {
            @Override public DashboardWarning getWarning() {
                // The out-of-date flag comes from preferences. The store name string is formatted
                // into the message, the warning is red, and its click calls openGooglePlay.
                AppPreferences preferences = AppPreferences.getInstance();
                boolean update = preferences.isSmartPosOutOfDate();
                if (update) {
                    View.OnClickListener action = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actions.openGooglePlay();
                        }
                    };
                    String store = context.getString(R.string.smart_pos_out_of_date_store_android);
                    String text = context.getString(R.string.smart_pos_out_of_date, store);
                    int color = ContextCompat.getColor(context, R.color.red);
                    return new DashboardWarning(color, text, action);
                }
                return null;
            }
        };
    }
}
