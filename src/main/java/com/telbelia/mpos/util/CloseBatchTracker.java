/*
 * Tracks, per card terminal address, when the last close batch happened, and turns that into a due
 * flag and a next due date for a system notification. The dates are stored as epoch milliseconds
 * in one JSON object under a single preferences key, keyed by the address with brackets removed.
 * markCloseBatch and onTerminalAddressChanged write an entry. recordCloseBatch saves it and then
 * calls updateNotification, which reads it back through getCloseBatchStatus and then shows the
 * notification, schedules an alarm or cancels both.
 */
package com.telbelia.mpos.util;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.core.FeatureFlags;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class keeping track of the latest successful close batch operations.
 */
public class CloseBatchTracker {

    private static final String TAG = Log2.shortTagOf(CloseBatchTracker.class);

    private static CloseBatchTracker instance = null;

    private TransactionProvider transactionProvider;

    private CloseBatchTracker(TransactionProvider transactionProvider) {
        this.transactionProvider = transactionProvider;
    }

    public static CloseBatchTracker getInstance() {
        if (instance == null) {
            instance = new CloseBatchTracker(new TransactionProvider(SmartPosApp.getContext()));
        }
        return instance;
    }

    /**
     * Returns when a close batch becomes due: the last close batch plus as many hours as
     * FeatureFlags.getPinRetryCount() returns. Null means nothing is due, either because no card
     * sale follows the last close batch or because that value is negative. Example: a last close
     * batch at 10:00 with a value of 24 gives 10:00 the next day.
     */
    private Date calculateNextCloseBatch(Date lastCloseBatchDate) {
        // Calculate if there are any card-sales transactions after the last close-batch operation
        boolean hasSales = transactionProvider.findFirstCardSaleAfter(lastCloseBatchDate) != null;

        if (!hasSales) {
            return null;
        }

        int cutoffHoursInt = FeatureFlags.getPinRetryCount();

        if (cutoffHoursInt < 0) {
            return null;
        }

        Calendar now = Calendar.getInstance();
        now.setTime(lastCloseBatchDate);
        now.add(Calendar.HOUR_OF_DAY, cutoffHoursInt);
        return now.getTime();
    }

    /**
     * Returns the given default object for an empty string or for text that is not a JSON object.
     * getLastCloseBatch relies on getting that exact instance back to tell a failed parse from a
     * valid one.
     */
    private JSONObject parseSavedJson(String jsonString, JSONObject defaultReturnValue) {
        if (jsonString.isEmpty()) {
            return defaultReturnValue;
        }
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            Log2.error(TAG, "Unable to parse saved value to JSON. Saved value='" + jsonString + "'", e);
            return defaultReturnValue;
        }
    }

    private void saveClosedBatchList(JSONObject newValue) {
        SmartPosApp.getInstance().getPreferences()
                .edit()
                .putString("prefIcmpTerminalClosebatchList", newValue.toString())
                .apply();
    }

    /**
     * JSONObject.put returns the same object, so the whole map, with this address now set to the
     * current time, is saved. Saving before updateNotification lets the status check read the new
     * date back.
     */
    private void recordCloseBatch(JSONObject records, String normalisedMacAddress) {
        Date now = new Date();
        try {
            JSONObject newJson = records.put(normalisedMacAddress, now.getTime());
            Log2.verbose(TAG, "Setting LastCloseBatch for terminal '" + normalisedMacAddress + "' to " + now);
            saveClosedBatchList(newJson);
            updateNotification();
        } catch (JSONException e) {
            Log2.error(TAG, "Unable to save closeBatch date " + now + " for terminal '" + normalisedMacAddress + "' to JSON", e);
        }
    }

    /**
     * @param macAddress Mac address e.g. '01:14:0B:79:00:25'. Any brackets '[' or ']' are removed.
     *
     * @return normalised mac address
     */
    private String stripBrackets(String macAddress) {
        return macAddress
                .replace("[", "")
                .replace("]", "");
    }

    private String getSavedClosedBatchList() {
        return SmartPosApp.getInstance().getPreferences().getString("prefIcmpTerminalClosebatchList", "");
    }

    private Date getLastCloseBatch(String macAddress) {
        String normalisedMacAddress = stripBrackets(macAddress);

        String json = getSavedClosedBatchList();
        JSONObject defaultReturnValue = new JSONObject();
        JSONObject jsonObject = parseSavedJson(json, defaultReturnValue);

        if (jsonObject == defaultReturnValue) {
            // there was an error parsing the text - stored '' or some other non-json representation
            return null;
        }
        // at this point, the json is valid, but does it contain the entry we are searching for ?
        long millis = jsonObject.optLong(normalisedMacAddress, -1);
        if (millis < 0) {
            // valid json, not complete entry
            return null;
        }
        return new Date(millis);
    }

    /**
     * A failed parse yields a fresh empty object here, so the save in recordCloseBatch replaces
     * the stored text with a map holding only this address.
     */
    public void markCloseBatch(String macAddress) {
        String normalisedMacAddress = stripBrackets(macAddress);
        String json = getSavedClosedBatchList();
        JSONObject defaultReturnValue = new JSONObject();
        JSONObject jsonObject = parseSavedJson(json, defaultReturnValue);
        recordCloseBatch(jsonObject, normalisedMacAddress);
    }

    /**
     * No terminal address, or no card sales at all, means not due and no date. A terminal with no
     * stored entry is treated as last closed at the epoch, so any card sale makes the computed due
     * date long past and the status due.
     */
    public CloseBatchStatus getCloseBatchStatus() {
        AppPreferences prefs = AppPreferences.getInstance();
        String icmpDevice = prefs.getIcmpDeviceAddress();

        if (icmpDevice == null || transactionProvider.countCardSales() == 0) {
            return new CloseBatchStatus(false, null);
        }

        Date lastCloseBatchDate = getLastCloseBatch(icmpDevice);

        if (lastCloseBatchDate == null) {
            lastCloseBatchDate = new Date(0);
        }

        Date finalDate = calculateNextCloseBatch(lastCloseBatchDate);

        if (finalDate == null) {
            return new CloseBatchStatus(false, null);
        }

        return new CloseBatchStatus(new Date().after(finalDate), finalDate);
    }

    /**
     * Gives an address seen for the first time a start time of now. Without an entry,
     * getCloseBatchStatus would fall back to the epoch and report a close batch due at once if
     * card sales exist. An existing entry is kept.
     */
    public void onTerminalAddressChanged(String address) {
        Log2.verbose(TAG, "Address of current terminal has changed to '" + address + "'");
        String normalisedMacAddress = stripBrackets(address);

        // check whether we already have some value for the new address
        String json = getSavedClosedBatchList();
        JSONObject defaultReturnValue = new JSONObject();
        JSONObject jsonObject = parseSavedJson(json, defaultReturnValue);

        if (jsonObject.has(normalisedMacAddress)) {
            Log2.verbose(TAG, "Stored json already contains value for the terminal MAC address - next checks will use the old date.");
        } else {
            Log2.verbose(TAG, "Stored json does not contain value for the terminal MAC address. Setting it to now.");
            // so, there isn't a value for this address - set it to now.
            recordCloseBatch(jsonObject, normalisedMacAddress);
        }
    }

    /**
     * Runs only when the preference and both feature flags allow it; otherwise the alarm and the
     * notification are both cancelled. When due, the alarm is dropped and the notification shown.
     * When not due, the notification is removed and an alarm is set only if a next date exists.
     */
    public void updateNotification() {
        boolean shouldScheduleNotifications = AppPreferences.getInstance().isCloseBatchSystemNotificationEnabled()
                && FeatureFlags.offlineModeEnabled && FeatureFlags.isReadyForTransactions();
        if (!shouldScheduleNotifications) {
            CloseBatchSystemNotificationHelper.cancelAlarm();
            CloseBatchSystemNotificationHelper.cancelNotification();
        } else {
            CloseBatchStatus closebatchStatus = getCloseBatchStatus();
            if (closebatchStatus.due) {
                CloseBatchSystemNotificationHelper.cancelAlarm();
                CloseBatchSystemNotificationHelper.showNotification();
            } else {
                CloseBatchSystemNotificationHelper.cancelNotification();
                if (closebatchStatus.nextDate != null) {
                    CloseBatchSystemNotificationHelper.scheduleAlarm(closebatchStatus.nextDate);
                }
            }
        }
    }

    /**
     * Result of getCloseBatchStatus: due becomes true once the current time is after nextDate,
     * which is null when there is nothing to wait for.
     */
    public static class CloseBatchStatus {
        public final boolean due;

        final Date nextDate;

        CloseBatchStatus(boolean due, Date nextDate) {
            this.due = due;
            this.nextDate = nextDate;
        }
    }
}
