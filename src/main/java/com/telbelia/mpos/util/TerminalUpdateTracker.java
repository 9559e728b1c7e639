package com.telbelia.mpos.util;

import android.content.SharedPreferences;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.core.FeatureFlags;
import com.telbelia.mpos.model.TerminalUpdateRecord;
import com.telbelia.sdk.mpos.XPayUpdateCategory;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps track of activations, updates and terminal information updates of terminals, keyed by their MAC address.
 */
public class TerminalUpdateTracker {

    private static final String TAG = Log2.shortTagOf(TerminalUpdateTracker.class);
    private static TerminalUpdateTracker instance = null;

    public static TerminalUpdateTracker getInstance() {
        if (instance == null) {
            instance = new TerminalUpdateTracker();
        }
        return instance;
    }

    private Date roundToCutoff(Date date) {
        DateTime dateTime = new DateTime(date.getTime());
        return dateTime
                .plusDays(FeatureFlags.maxRetryCount)
                .toDate();
    }

    /**
     * Under prefIcmpUpdatedList each MAC address maps to 0 when activated but never updated, or
     * else to the epoch milliseconds of its last update. Empty or unparsable content yields an
     * empty map, which the next save writes over the old value.
     */
    private JSONObject getUpdatedMap(SharedPreferences preferences) {
        String jsonString = preferences.getString("prefIcmpUpdatedList", "");
        JSONObject map;
        if (jsonString.isEmpty()) {
            map = new JSONObject();
        } else {
            try {
                map = new JSONObject(jsonString);
            } catch (JSONException e) {
                Log2.error(TAG, "Cannot create JSONObject from '" + jsonString + "'", e);
                map = new JSONObject();
            }
        }
        return map;
    }

    private boolean isBefore(Date date, Date otherDate) {
        return date.before(otherDate);
    }

    /**
     * Marks a terminal as activated if it is not known yet. Any saved terminal information for it is cleared first.
     */
    private void markActivated(String macAddress) {
        // Clear any saved terminal information first
        clearTerminalInformation(macAddress);
        SharedPreferences preferences = SmartPosApp.getInstance().getPreferences();
        JSONObject map = getUpdatedMap(preferences);
        // A known terminal keeps its value, so activation never resets a recorded update time.
        if (!map.has(macAddress)) {
            try {
                //Using '0' as marker that it is activated and not updated
                map.put(macAddress, 0L);
                Log2.debug(TAG, "Setting terminal with MAC '" + macAddress + "' to be activated");
                preferences.edit().putString("prefIcmpUpdatedList", map.toString()).apply();
            } catch (JSONException e) {
                Log2.error(TAG, "Cannot save info about activated terminal with MAC " + macAddress, e);
            }
        }
    }

    /**
     * Clears the saved terminal information first, then overwrites any value, including the
     * activation marker 0, with the current time.
     */
    public void markUpdated(String macAddress) {
        clearTerminalInformation(macAddress);
        SharedPreferences preferences = SmartPosApp.getInstance().getPreferences();
        JSONObject map = getUpdatedMap(preferences);
        long lastUpdateTimestamp = System.currentTimeMillis();
        try {
            map.put(macAddress, lastUpdateTimestamp);
            Log2.debug(TAG, "Setting update of terminal with MAC '" + macAddress + "' to " + DisplayFormatter.formatDateTime(new Date(lastUpdateTimestamp)));
            preferences.edit().putString("prefIcmpUpdatedList", map.toString()).apply();
        } catch (JSONException e) {
            Log2.error(TAG, "Cannot save update time " + DisplayFormatter.formatDateTime(new Date(lastUpdateTimestamp)) + " for terminal with MAC " + macAddress, e);
        }
    }

    /**
     * Save the update record, and the update date
     */
    public void saveTerminalInformationUpdate(String macAddress, XPayUpdateCategory updateCategory, Date updateDate) {
        // A stored value that cannot be parsed is discarded, so the records of all other terminals
        // are lost on save.
        SharedPreferences preferences = SmartPosApp.getInstance().getPreferences();

        String jsonString = preferences.getString("prefTerminalInformationUpdatedList", "");
        JSONObject map;
        try {
            if (jsonString.isEmpty()) {
                map = new JSONObject();
            } else {
                map = new JSONObject(jsonString);
            }
        } catch (JSONException e) {
            Log2.error(TAG, "Unable to obtain saved JSON object. Creating new one, old records will be deleted. Source '" + jsonString + "'", e);
            map = new JSONObject();
        }

        try {
            // getTerminalInformationRecord reads this back as a string and rebuilds the record
            // from it.
            map.put(macAddress, new TerminalUpdateRecord(updateCategory, updateDate));
            preferences.edit().putString("prefTerminalInformationUpdatedList", map.toString()).apply();
        } catch (JSONException e) {
            Log2.error(TAG, "Unable to save TerminalInformationUpdateRecord object for '" + macAddress + "'", e);
        }
    }

    /**
     * Returns true if the terminal has a recorded update and the cutoff following that update has not passed yet.
     *
     * @param macAddress the mac address of the terminal
     */
    public boolean needsUpdate(String macAddress) {
        SharedPreferences preferences = SmartPosApp.getInstance().getPreferences();
        String jsonString = preferences.getString("prefIcmpUpdatedList", "");
        if (jsonString.isEmpty()) {
            return false;
        }
        JSONObject map;
        try {
            map = new JSONObject(jsonString);
        } catch (JSONException e) {
            Log2.error(TAG, "Cannot create JSONObject from '" + jsonString + "'", e);
            return false;
        }
        // optLong gives 0 for a missing MAC, the same as the activation marker, so both report
        // that no update is needed.
        Long lastUpdateTime = map.optLong(macAddress);
        if (lastUpdateTime != 0) {
            Date lastUpdate = new Date(lastUpdateTime);
            Date now = new Date();
            return isBefore(now, roundToCutoff(lastUpdate));
        } else {
            return false;
        }
    }

    /**
     * Every call ends in markActivated through finally, so a second call for the same MAC returns
     * false, and its saved terminal information is cleared each time. An unparsable store reports
     * true and is then replaced by a map holding only this MAC.
     */
    public boolean isNewTerminal(String macAddress) {
        boolean hasMacAddress = false;
        try {
            String jsonString = null;
            try {
                SharedPreferences preferences = SmartPosApp.getInstance().getPreferences();
                jsonString = preferences.getString("prefIcmpUpdatedList", "");
                if (jsonString.isEmpty()) {
                    return true;
                }
                JSONObject map = new JSONObject(jsonString);
                hasMacAddress = map.has(macAddress);
            } catch (JSONException e) {
                Log2.error(TAG, "Cannot create JSONObject from '" + jsonString + "'", e);
                return true;
            }
            return !hasMacAddress;
        } finally {
            // Store the mac address when checking if it is new
            markActivated(macAddress);
        }
    }

    /**
     * Checks whether the last recorded update of the terminal happened on the current day of the year.
     */
    public boolean wasUpdatedToday(String macAddress) {
        SharedPreferences preferences = SmartPosApp.getInstance().getPreferences();
        String jsonString = preferences.getString("prefIcmpUpdatedList", "");
        JSONObject map;
        // An empty stored string also fails to parse and returns false.
        try {
            map = new JSONObject(jsonString);
        } catch (JSONException e) {
            // Any errors implies it was not today
            return false;
        }
        Long lastUpdateTime = map.optLong(macAddress);
        if (lastUpdateTime != 0) {
            Calendar updateDate = Calendar.getInstance();
            updateDate.setTimeInMillis(lastUpdateTime);
            // Compares the calendar day in the default time zone, so an update at 23:00
            // checked at 01:00 the next day gives false.
            int updateDayOfYear = updateDate.get(Calendar.DAY_OF_YEAR);
            Calendar todayDate = Calendar.getInstance();
            int todayDayOfYear = todayDate.get(Calendar.DAY_OF_YEAR);
            return updateDayOfYear == todayDayOfYear && updateDate.get(Calendar.YEAR) == todayDate.get(Calendar.YEAR);
        } else {
            return false;
        }
    }

    /**
     * Clear a record of the latest terminal information details for a terminal from the preferences
     * @param macAddress the mac address of the terminal
     */
    public void clearTerminalInformation(String macAddress) {
        SharedPreferences preferences = SmartPosApp.getInstance().getPreferences();
        String jsonString = preferences.getString("prefTerminalInformationUpdatedList", "");
        if (jsonString.isEmpty()) {
            return;
        } else {
            try {
                JSONObject map = new JSONObject(jsonString);
                // Removing an absent MAC leaves the map unchanged, but it is still written back.
                map.remove(macAddress);
                preferences.edit().putString("prefTerminalInformationUpdatedList", map.toString()).apply();
            } catch (JSONException e) {
                Log2.error(TAG, "Unable to obtain saved JSON object. Creating new one, old records will be deleted. Source '" + jsonString + "'", e);
            }
        }
    }

    /**
     * Obtain the latest saved terminal information update record of a terminal.
     *
     * @param macAddress the terminal mac address
     * @return the saved record, or null if there is none
     */
    public TerminalUpdateRecord getTerminalInformationRecord(String macAddress) {
        SharedPreferences preferences = SmartPosApp.getInstance().getPreferences();
        String jsonString = preferences.getString("prefTerminalInformationUpdatedList", "");
        if (jsonString.isEmpty()) {
            return null;
        }

        try {
            JSONObject map = new JSONObject(jsonString);
            // optString returns an empty string for a missing MAC, which maps to null.
            String recordString = map.optString(macAddress);
            if (StringUtils.isEmpty(recordString)) {
                return null;
            }
            return new TerminalUpdateRecord(recordString);
        } catch (JSONException e) {
            Log2.error(TAG, "Cannot create JSONObject from '" + jsonString + "'", e);
            return null;
        }
    }
}
