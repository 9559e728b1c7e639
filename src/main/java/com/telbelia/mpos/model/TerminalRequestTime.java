/*
 * A JSON object that records when it was created, as epoch milliseconds under the key
 * creationDate, and answers whether that moment falls on the current calendar day. It can be
 * rebuilt from its JSON string form.
 */
package com.telbelia.mpos.model;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminalRequestTime extends JSONObject {

    /**
     * Stamps the object with the current wall-clock time in milliseconds.
     */
    public TerminalRequestTime() throws JSONException {
        this.put("creationDate", System.currentTimeMillis());
    }

    /**
     * Parses previously serialised JSON and throws JSONException if the text is malformed.
     */
    public TerminalRequestTime(String json) throws JSONException {
        super(json);
    }

    private Date getCreationDate() {
        long creationTime = this.optLong("creationDate");
        return new Date(creationTime);
    }

    public boolean isCreatedToday() {
        // A missing key yields 0 through optLong, which is the epoch. Both calendars use the
        // device's default time zone, so "today" follows local midnight. Comparing both the day of
        // year and the year keeps the same date from a previous year from matching.
        long creationTime = this.optLong("creationDate");
        Calendar creationDate = Calendar.getInstance();

        Calendar today = Calendar.getInstance();
        creationDate.setTimeInMillis(creationTime);

        //Check if day and year corresponds
        return today.get(Calendar.DAY_OF_YEAR) == creationDate.get(Calendar.DAY_OF_YEAR) &&
                today.get(Calendar.YEAR) == creationDate.get(Calendar.YEAR);
    }

    @Override
    public String toString() {
        return "TerminalInformationRequestTime{" +
                "creationDate: '" + getCreationDate() +
                "'}";
    }
}
