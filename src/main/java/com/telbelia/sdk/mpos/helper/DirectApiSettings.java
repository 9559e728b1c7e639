/*
 * Reads Direct API settings from the default shared preferences and builds endpoint URIs from
 * them. Two balancer base URLs, A and B, are stored, and a location key picks which one is used.
 * switchBalancerLocation flips that key, so later URI builds use the other base. Timeouts are
 * stored as strings of seconds and returned as int milliseconds. Every getter reads preferences on
 * each call, so a value changed elsewhere is seen at once.
 */
package com.telbelia.sdk.mpos.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telbelia.sdk.mpos.DirectApiLocations;
import com.telbelia.sdk.mpos.config.Constants;
import com.telbelia.sdk.mpos.util.Log2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

public class DirectApiSettings {

    /**
     * Created on the first getInstance call. It holds no per-instance state; all values live in
     * preferences.
     */
    private static DirectApiSettings instance;
    private static final String TAG = DirectApiSettings.class.getSimpleName();

    public static DirectApiSettings getInstance() {
        if (instance == null) {
            instance = new DirectApiSettings();
        }

        return instance;
    }

    private void saveLocation(SharedPreferences sharedPrefs, DirectApiLocations location) {
        sharedPrefs.edit().putString("prefMcmCurrentBalancerLocation", location.name()).apply();
    }

    /**
     * A stored location equal to LOCATION_A's name, or no stored location, selects URL A; any
     * other value selects URL B. Returns null when the chosen URL key is not set.
     */
    private String getBalancerUrl(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        String currentLocation = sharedPrefs.getString("prefMcmCurrentBalancerLocation", DirectApiLocations.LOCATION_A.name());
        String balancerURL = currentLocation.equals(DirectApiLocations.LOCATION_A.name())
                ? sharedPrefs.getString("prefMcmDirectApiUrlA", null) : sharedPrefs.getString("prefMcmDirectApiUrlB", null);

        return balancerURL;
    }

    public int getTransactionValidityMillis(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is a decimal string of seconds, default "120"; a non-numeric string
        // throws NumberFormatException. For example, 120 seconds becomes 120000 ms.
        Long seconds = new Long(sharedPrefs.getString("prefMcmTransactionValidity", "120"));
        Long milliseconds = TimeUnit.SECONDS.toMillis(seconds);
        return milliseconds.intValue();
    }

    public int getReversalTimeoutMillis(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Parsed the same way as the validity timeout, with a default of "140", giving 140000 ms.
        Long seconds = new Long(sharedPrefs.getString("prefMcmReversalTimeout", "140"));
        Long milliseconds = TimeUnit.SECONDS.toMillis(seconds);
        return milliseconds.intValue();
    }

    public int getDefaultTimeoutMillis(Context context) {
        // The context is not used; the value comes from the constant, not from preferences.
        Long seconds = Constants.Timeouts.DEFAULT_TIMEOUT_SECONDS;
        Long milliseconds = TimeUnit.SECONDS.toMillis(seconds.longValue());
        return milliseconds.intValue();
    }

    public String getSecretToken(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("prefMcmSecretToken", null);
    }

    public String getMerchantId(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("prefMcmMerchantId", null);
    }

    public String getAcquirerCode(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("prefMcmAquirerCode", null);
    }

    public String getTerminalId(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString("prefMcmTerminalId", null);
    }

    public URI buildRegisterPaymentUri(Context context) throws URISyntaxException {
        // The path is appended directly to the base, so the stored URL must end with a slash. For
        // example, a base ending in api/ gives api/registerPayment. The same rule holds for the
        // two builders below.
        String url = getBalancerUrl(context) + "registerPayment";
        return new URI(url);
    }

    public URI buildPaymentStatusUri(Context context) throws URISyntaxException {
        String url = getBalancerUrl(context) + "getPaymentStatus";
        return new URI(url);
    }

    public URI buildReversePaymentUri(Context context) throws URISyntaxException {
        String url = getBalancerUrl(context) + "reversePayment";
        return new URI(url);
    }

    /**
     * Toggles between the two locations: LOCATION_A, or no stored value, moves to B, and anything
     * else moves to A. The write uses apply, which is visible to later reads of these preferences
     * at once and is stored to disk asynchronously.
     */
    public void switchBalancerLocation(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        String currentLocation = sharedPrefs.getString("prefMcmCurrentBalancerLocation", DirectApiLocations.LOCATION_A.name());
        if (currentLocation.equals(DirectApiLocations.LOCATION_A.name())) {
            saveLocation(sharedPrefs, DirectApiLocations.LOCATION_B);
            Log2.debug(TAG, String.format("Direct API switch to: %s", DirectApiLocations.LOCATION_B.name()));
        } else {
            saveLocation(sharedPrefs, DirectApiLocations.LOCATION_A);
            Log2.debug(TAG, String.format("Direct API switch to: %s", DirectApiLocations.LOCATION_A.name()));
        }
    }
}
