/*
 * Builds the supported-devices summary: an optional iCMP bullet line, then a Castles bullet line.
 * Below Jelly Bean, a requirement note is appended, and the Castles name together with that note
 * is coloured red.
 */
package com.telbelia.mpos.settings.cards;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import securetrading.mpos.trust.R;

class SupportedDevicesFormatter {

    private final Context context;

    SupportedDevicesFormatter(Context context) {
        this.context = context;
    }

    CharSequence getDescription() {
        String deviceList = "";
        if (SettingsFlags.icmpEnabled) {
            deviceList += "\u00A0\u00A0\u00A0\u2022\u00A0\u00A0\u00A0Ingenico iCMP\n";
        }
        // The highlight starts 7 characters into the Castles entry, past its bullet prefix
        int highlightStart = deviceList.length() + 7;
        deviceList += "\u00A0\u00A0\u00A0\u2022\u00A0\u00A0\u00A0Castles MP10/MP200/Vega 3000";

        // On Jelly Bean or later, the plain String is returned with no span.
        CharSequence description = deviceList;
        if (!SettingsFlags.supportsJellyBean) {
            deviceList += " " + context.getString(R.string.requires_jelly_bean);
            Spannable jellybeanRequirement = new SpannableString(deviceList);
            jellybeanRequirement.setSpan(new ForegroundColorSpan(Color.RED), highlightStart, deviceList.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            description = jellybeanRequirement;
        }
        return description;
    }
}
