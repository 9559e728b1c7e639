/*
 * Lists the supported printer types. Each has a display name and three flags read through getters;
 * the constructor takes them in the order showInDialog, showToastMessages, supportCodePageChange.
 * The display name feeds toString and getKey, and getMaxCharactersPerLine gives a receipt line
 * width for each type.
 */
package com.telbelia.mpos.printing;

import android.content.Context;

import securetrading.mpos.trust.R;

public enum Manufacturer {

    BIXOLON_SPP_R200II("Bixolon", true, true, true),
    ZEBRA_ZQ110("Zebra", true, true, true),
    GOOGLE_CLOUD_PRINT("Google Cloud Print", false, false, false),
    ANDROID_PRINTING_FRAMEWORK("Android Printing Framework", false, false, false),
    PRITAVEL("Pritavel FP5", true, true,false),
    VEGA_3000("Castles Vega 3000", true, true, false),
    MIURA("Miura", true, true, false),
    STAR_MPOP("STAR", true, true, false),
    SUNMI_V1("Sunmi V1", true, true, false),
    RONGTA("RONGTA", true, true, false);
    
    private final String manufacturerName;
    private final boolean showInDialog;
    private final boolean showToastMessages;
    private final boolean supportCodePageChange;

    Manufacturer(String manufacturerName, boolean showInDialog, boolean showToastMessages, boolean supportCodePageChange) {
        this.manufacturerName = manufacturerName;
        this.showInDialog = showInDialog;
        this.showToastMessages = showToastMessages;
        this.supportCodePageChange = supportCodePageChange;
    }

    /**
     * VEGA_3000 and MIURA have fixed widths of 24 and 41 characters; every other type reads the
     * integer resource, so only those other types use the Context.
     */
    public int getMaxCharactersPerLine(Context context) {
        if (this == VEGA_3000) {
            return 24;
        } else if (this == MIURA) {
            return 41;
        }
        return context.getResources().getInteger(R.integer.max_characters_per_line_at_receipt);
    }

    public boolean isShowInDialog() {
        return showInDialog;
    }

    public boolean isShowToastMessages() {
        return showToastMessages;
    }

    public boolean isSupportCodePageChange() {
        return supportCodePageChange;
    }

    /**
     * Derived from the display name, not the constant name: PRITAVEL gives "PRITAVEL_FP5" and
     * GOOGLE_CLOUD_PRINT gives "GOOGLE_CLOUD_PRINT".
     */
    public String getKey() {
        return manufacturerName.toUpperCase().replace(' ', '_');
    }

    /**
     * Returns the display name, not the constant name, so its output cannot be passed back to
     * valueOf.
     */
    @Override
    public String toString() {
        return manufacturerName;
    }
}
