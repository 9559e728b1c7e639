/*
 * Supplies the one-time migrations that SmartPosApp runs when the stored version code changes.
 * Each block is added when the last saved version code is below its threshold. An install
 * upgrading from an old version therefore receives every later migration, in ascending threshold
 * order. Selection depends only on lastSavedVersionCode. The migrations work through singletons
 * such as AppPreferences, the default shared preferences and CommandLineCheats.
 */
package com.telbelia.mpos.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CommandLineCheats;
import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayExternalDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.telbelia.sdk.mpos.util.Log2.shortTagOf;
import static com.telbelia.sdk.mpos.util.Log2.verbose;

public class VersionMigrations {

    private static final String tag = shortTagOf(VersionMigrations.class);

    interface Migration {
        void migrate(Context context);
    }

    /**
     * For example, a last saved code of 3000 is not below 3000, so it yields the four blocks for
     * below 3800, 3950, 3954 and 4000, in that order. A code of 4000 or higher yields an empty
     * list.
     */
    public List<Migration> getMigrations(int lastSavedVersionCode, int newVersionCode) {
        List<Migration> migrations = new ArrayList<>();

        if (lastSavedVersionCode < 2100) {
            migrations.add(new Migration() {
                @Override
                public void migrate(Context context) {
                    SharedPreferences preferences = SmartPosApp.getInstance().getPreferences();
                    // Only an explicitly saved port is considered. When it reads 11184, it is
                    // rewritten as the String "11186"; any other value or an absent key is left
                    // alone.
                    if (preferences.contains("prefHostPort")) {
                        if (AppPreferences.getInstance().getHostPort() == 11184) {
                            verbose(tag, "Changing host port from 11184 to 11186");
                            preferences.edit().putString("prefHostPort", String.valueOf(11186)).apply();
                        }
                    }
                }
            });
        }

        if (lastSavedVersionCode < 3000) {
            migrations.add(new Migration() {
                @Override
                public void migrate(Context context) {
                    AppPreferences prefs = AppPreferences.getInstance();
                    // Marks the MCM service active only when the profile supports MCM, MCM is
                    // activated but not yet marked active, and both the merchant ID and acquirer
                    // code are non-empty.
                    if (SmartPosApp.getProfile().mcmSupported && prefs.isMcmActivated() && !prefs.isMcmServiceActive()) {
                        SharedPreferences sp = SmartPosApp.getInstance().getPreferences();
                        String merchantId = sp.getString("prefMcmMerchantId", null);
                        String bankAqc = sp.getString("prefMcmAquirerCode", null);
                        if (!StringUtils.isEmpty(merchantId) && !StringUtils.isEmpty(bankAqc)) {
                            verbose(tag, "Setting MCM account verified because MCM is accepted and merchantID and bank are filled");
                            prefs.setMcmServiceActive(true);
                        }
                    }
                }
            });
        }

        if (lastSavedVersionCode < 3800) {
            migrations.add(new Migration() {
                @Override
                public void migrate(Context context) {
                    // no action
                }
            });
        }

        if (lastSavedVersionCode < 3950) {
            migrations.add(new Migration() {
                @Override
                public void migrate(Context context) {
                    // no action
                }
            });
        }

        if (lastSavedVersionCode < 3954) {
            migrations.add(new Migration() {
                @Override
                public void migrate(Context context) {
                    List<String> dolphinModels = Arrays.asList(
                            "EVA-L09",
                            "EVA-L19",
                            "VTR-AL00",
                            "VTR-L09",
                            "VTR-L29",
                            "VTR-TL00"
                    );

                    // Build.MODEL must equal one of the listed names exactly; only those devices
                    // get the QRFIX cheat turned on.
                    if (dolphinModels.contains(Build.MODEL)) {
                        CommandLineCheats.getInstance().setCheat("QRFIX", true);
                    }
                }
            });
        }

        if (lastSavedVersionCode < 4000) {
            migrations.add(new Migration() {
                @Override
                public void migrate(Context context) {
                    // Reports the current setup as analytics events. It sends the printer
                    // manufacturer key and terminal type name when set, whether MCM is supported,
                    // activated and active, and the activated cheats.
                    Manufacturer printerManufacturer = AppPreferences.getInstance().getPrinterManufacturer();
                    if (printerManufacturer != null) {
                        GoogleAnalyticsEvents.logEvent("printer", printerManufacturer.getKey());
                    }

                    XPayExternalDevice terminalType = AppPreferences.getInstance().getExternalDeviceType();
                    if (terminalType != null) {
                        GoogleAnalyticsEvents.logEvent("terminal", terminalType.name());
                    }

                    boolean mcmEnabled = SmartPosApp.getProfile().mcmSupported && AppPreferences.getInstance().isMcmActivated() && AppPreferences.getInstance().isMcmServiceActive();
                    GoogleAnalyticsEvents.logEvent("masterpass_activated", String.valueOf(mcmEnabled));

                    CommandLineCheats.getInstance().reportActivatedCheats();
                }
            });
        }

        // The list keeps the order of the blocks above, and SmartPosApp runs them in that order.
        return migrations;
    }
}
