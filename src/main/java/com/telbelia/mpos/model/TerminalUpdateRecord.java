/*
 * A JSON object that pairs an update category, stored by enum name, with an installation deadline,
 * stored as epoch milliseconds. It can be built from values or parsed back from its string form,
 * and typed getters rebuild the category and the Date.
 */
package com.telbelia.mpos.model;

import com.telbelia.sdk.mpos.XPayUpdateCategory;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminalUpdateRecord extends JSONObject {

    /**
     * Stores only the category name and the millisecond value, so the object stays plain JSON that
     * can be persisted as text.
     */
    public TerminalUpdateRecord(XPayUpdateCategory updateCategory, Date mustBeInstalledBefore) throws JSONException {
        this.put("updateCategory", updateCategory.name());
        this.put("mustBeInstalledBefore", mustBeInstalledBefore.getTime());
    }

    public TerminalUpdateRecord(String json) throws JSONException {
        super(json);
    }

    public XPayUpdateCategory getUpdateCategory() {
        String requestName = this.optString("updateCategory");
        // Maps the stored name back to the constant through valueOf, so the name must match an
        // XPayUpdateCategory constant.
        return XPayUpdateCategory.valueOf(requestName);
    }

    public Date getMustBeInstalledBefore() {
        // A missing key reads as 0 through optLong, which gives the epoch date.
        long mustBeInstalledBefore = this.optLong("mustBeInstalledBefore");
        return new Date(mustBeInstalledBefore);
    }

    @Override
    public String toString() {
        return "TerminalInformationUpdateRecord{" +
                "updateCategory: '" + getUpdateCategory() +
                "', mustBeInstalledBefore: '" + getMustBeInstalledBefore() +
                "'}";
    }
}
