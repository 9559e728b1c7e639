/*
 * Chooses the app language from a saved preference, else a string resource, else the JVM default.
 * It applies that language by replacing the JVM default locale and the resources' configuration.
 * From Android 7.0 (API 24) a new context is built from that configuration and returned; before
 * that the given context is changed in place and returned, so callers should use the return value.
 */
package com.telbelia.mpos.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import androidx.preference.PreferenceManager;

import com.telbelia.mpos.util.StringUtils;

import java.util.Locale;

import securetrading.mpos.trust.R;

public class LocaleHelper {
    public static Context applySavedLanguage(Context context) {
        String lang = getSavedLanguage(context);
        return applyLocale(context, lang);
    }

    public static Context saveAndApplyLanguage(Context context, String lang) {
        // saveLanguage uses commit, so the choice is written before it is applied and later reads
        // see it.
        saveLanguage(context, lang);
        return applyLocale(context, lang);
    }

    private static Context applyLocale(Context context, String lang) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return applyLocaleApi24(context, lang);
        } else {
            return applyLocaleLegacy(context, lang);
        }
    }

    public static String getSavedLanguage(Context context) {
        String defaultLang = getDefaultLanguage(context);
        return readSavedLanguage(context, defaultLang);
    }

    public static String getDefaultLanguage(Context context) {
        String defaultLang = context.getResources().getString(R.string.default_language);
        if (StringUtils.isEmpty(defaultLang)) {
            // Locale.getDefault reflects any earlier applyLocale call, which replaces the JVM
            // default, so this fallback can return a previously applied language rather than the
            // device one.
            defaultLang = Locale.getDefault().getLanguage();
        }
        return defaultLang;
    }

    private static String readSavedLanguage(Context context, String defaultLanguage) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("prefLanguageCode", defaultLanguage);
    }

    public static Locale getCurrentLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getLocaleApi24(context);
        } else {
            return getLocaleLegacy(context);
        }
    }

    private static void saveLanguage(Context context, String lang) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("prefLanguageCode", lang);
        editor.commit();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context applyLocaleApi24(Context context, String lang) {
        // Only a language code is used, so a value like "pt" gives a locale with no country or
        // variant.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocales(new LocaleList(locale));
        // Layout direction follows the locale, so right-to-left languages mirror the layout.
        configuration.setLayoutDirection(locale);
        Resources resources = context.getResources();
        // Updating the existing resources as well keeps strings loaded through the original
        // context in step with the returned one.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getLocaleApi24(Context context) {
        // Only the first, highest-priority locale of the list is reported.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    @SuppressWarnings("deprecation")
    private static Context applyLocaleLegacy(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        // setLayoutDirection exists only from API 17, hence the extra check inside the legacy
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    @SuppressWarnings("deprecation")
    private static Locale getLocaleLegacy(Context context) {
        return context.getResources().getConfiguration().locale;
    }
}
