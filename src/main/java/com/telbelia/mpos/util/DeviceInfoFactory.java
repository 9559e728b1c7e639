/*
 * Collects application, hardware, OS, screen and terminal details into a DeviceInfoReport, and can
 * write its text form to a file. buildDeviceInfo reads string and integer resources, Build
 * constants, the saved language, the network country, the default display and values held in
 * AppPreferences. getScreenDiagonal separately gives the physical screen size in inches.
 */
package com.telbelia.mpos.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.telbelia.mpos.api.device.DeviceApiRequest;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.LocaleHelper;
import com.telbelia.mpos.model.DeviceInfoReport;
import com.telbelia.mpos.profile.BuildType;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

import securetrading.mpos.trust.R;

public class DeviceInfoFactory {

    private final static String TAG = Log2.shortTagOf(DeviceInfoFactory.class);

    /**
     * Computes the diagonal in inches from the pixel count divided by dots per inch on each axis.
     * Example: 1080 by 1920 pixels at 432 dpi on both axes gives 2.5 and about 4.44 inches, and a
     * diagonal of about 5.1.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static double getScreenDiagonal(WindowManager windowManager) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();

        // getRealMetrics, available from API 17 on, reports the full display including the areas
        // used by system bars; older releases fall back to getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics);
        } else {
            display.getMetrics(displayMetrics);
        }
        double x = ((double) displayMetrics.widthPixels / (double) displayMetrics.xdpi);
        double y = ((double) displayMetrics.heightPixels / (double) displayMetrics.ydpi);

        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    /**
     * Gathers fresh values on each call; nothing is cached between calls.
     */
    public static DeviceInfoReport buildDeviceInfo(Context context) {
        String longName = getAppLongName(context);
        String appBuildVersion = context.getString(R.string.app_build_number);
        String sdkVersionName = context.getString(R.string.sdk_version_name);
        int sdkVersionCode = context.getResources().getInteger(R.integer.sdk_version_code);
        BuildType buildType = SmartPosApp.getProfile().buildType;
        String cloudSdkVersion = context.getResources().getString(R.string.cloud_sdk_version);

        DeviceInfoReport.ApplicationInfo applicationInfo =
                new DeviceInfoReport.ApplicationInfo(
                        longName,
                        "securetrading.mpos.trust",
                        4300,
                        "4.3.0",
                        appBuildVersion,
                        buildType,
                        sdkVersionCode,
                        sdkVersionName,
                        cloudSdkVersion);

        DeviceInfoReport.HardwareInfo hardwareInfo =
                new DeviceInfoReport.HardwareInfo(
                        Build.BOARD,
                        Build.BRAND,
                        Build.DEVICE,
                        Build.MODEL,
                        Build.PRODUCT,
                        Build.TAGS);

        DeviceInfoReport.OsInfo osInfo =
                new DeviceInfoReport.OsInfo(
                        Build.VERSION.RELEASE,
                        Build.VERSION.INCREMENTAL,
                        Build.DISPLAY,
                        Build.FINGERPRINT,
                        Build.ID,
                        Build.TIME,
                        Build.TYPE,
                        Build.USER,
                        new Locale(LocaleHelper.getSavedLanguage(SmartPosApp.getContext())),
                        getNetworkCountryCode(context));

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Unlike getScreenDiagonal, this uses getMetrics, so these values can differ from the real
        // display size.
        windowManager.getDefaultDisplay().getMetrics(metrics);

        float density = metrics.density;
        int densityDpi = metrics.densityDpi;
        float scaledDensity = metrics.scaledDensity;
        float xDpi = metrics.xdpi;
        float yDpi = metrics.ydpi;
        int height;
        int width;
        // Point-based getSize exists from API 13; older releases use the separate getHeight and
        // getWidth calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            height = size.y;
            width = size.x;
        } else {
            height = windowManager.getDefaultDisplay().getHeight();
            width = windowManager.getDefaultDisplay().getWidth();
        }

        DeviceInfoReport.ScreenInfo screenInfo = new DeviceInfoReport.ScreenInfo(height, width, density, densityDpi, scaledDensity, xDpi, yDpi);

        AppPreferences appPreferences = AppPreferences.getInstance();

        String appVersion = appPreferences.getPaymentApplicationVersion();
        String terminalOsVersion = appPreferences.getTerminalOperatingSystemVersion();

        DeviceInfoReport.TerminalInfo terminalInfo = new DeviceInfoReport.TerminalInfo(appVersion, terminalOsVersion);

        DeviceApiRequest deviceApiRequest = new DeviceApiRequest();

        return new DeviceInfoReport(applicationInfo, hardwareInfo, osInfo, screenInfo, terminalInfo, deviceApiRequest);
    }

    /**
     * Writes the report's toString form as UTF-8 bytes to the file's absolute path. An IOException
     * is only logged, so the caller gets no signal that the write failed.
     */
    public static void saveDeviceInfo(DeviceInfoReport info, File infoFile) {
        try {
            ByteArrayInputStream bufferStream = new ByteArrayInputStream(info.toString().getBytes(Charset.forName("UTF-8")));
            FileUtils.writeStreamToPathUri(bufferStream, infoFile.getAbsolutePath());
        } catch (IOException e) {
            Log2.error(TAG, "Cannot create device info.", e);
        }
    }

    private static String getAppLongName(Context context) {
        String name = context.getPackageName();
        // A package name ending in '.uat' selects a separate long-name string resource.
        int resId = name.endsWith(".uat") ? R.string.app_long_name_uat : R.string.app_long_name;
        return context.getString(resId);
    }

    /**
     * Returns the upper-cased ISO country code of the current network, e.g. 'gb' becomes 'GB'.
     * Returns null on CDMA phones or when the code is empty.
     */
    private static String getNetworkCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            String result = telephonyManager.getNetworkCountryIso();
            if (!StringUtils.isEmpty(result)) {
                return result.toUpperCase(Locale.US);
            }
        }
        return null;
    }
}
