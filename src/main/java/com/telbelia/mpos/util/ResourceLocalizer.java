package com.telbelia.mpos.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Reads a string resource in a given locale, whatever the app's current locale is.
 */
public final class ResourceLocalizer {

    private ResourceLocalizer() {
    }

    public static String getStringInLocale(Resources resources, int resId, Locale locale) {
        Configuration original = new Configuration(resources.getConfiguration());
        Configuration configuration = new Configuration(original);
        configuration.setLocale(locale);
        // These Resources share the AssetManager, so its configuration is put back afterwards.
        Resources localized = new Resources(resources.getAssets(), resources.getDisplayMetrics(), configuration);
        try {
            return localized.getString(resId);
        } finally {
            new Resources(resources.getAssets(), resources.getDisplayMetrics(), original);
        }
    }
}
