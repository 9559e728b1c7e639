/*
 * Holds two static flags read once at class load: whether iCMP support is on in app resources, and
 * whether the device runs Jelly Bean or later.
 */
package com.telbelia.mpos.settings.cards;

import android.os.Build;

import com.telbelia.mpos.app.SmartPosApp;

import securetrading.mpos.trust.R;

public class SettingsFlags {

    public static final boolean icmpEnabled = SmartPosApp.getContext().getResources().getBoolean(R.bool.icmp_enabled);

    public static final boolean supportsJellyBean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

}
