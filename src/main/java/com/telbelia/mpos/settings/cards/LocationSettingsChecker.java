package com.telbelia.mpos.settings.cards;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseIntArray;

import androidx.preference.Preference;

import com.telbelia.sdk.mpos.util.Log2;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

/**
 * Bridges the location client to a preference summary. Connection callbacks and the settings
 * result each set the summary string, and only the last result is kept for resolveSettings.
 */
public class LocationSettingsChecker implements GoogleApiClient.ConnectionCallbacks,
                                                    GoogleApiClient.OnConnectionFailedListener,
                                                    ResultCallback<LocationSettingsResult> {

    private static final String TAG = Log2.shortTagOf(LocationSettingsChecker.class);


    /**
     * Status codes missing from this map fall back to location_services_unsupported in onResult.
     */
    static final SparseIntArray statusMessages = new SparseIntArray(3);

    static {

        // status code 0: success
        statusMessages.put(
                0,
                securetrading.mpos.trust.R.string.location_services_available);

        // status code 6: resolution required
        statusMessages.put(
                6,
                securetrading.mpos.trust.R.string.location_services_disabled);
    }


    /**
     * Held weakly so the checker does not keep the preference alive. Each callback re-reads it and
     * skips the summary update once it is gone.
     */
    final WeakReference<Preference> preference;

    @SuppressWarnings("deprecation")
    final GoogleApiClient client;


    /**
     * Last settings result. It stays null until onResult runs, and resolveSettings does nothing while
     * it is null.
     */
    Status status;


    public LocationSettingsChecker(Preference pref, Activity activity) {
        preference = new WeakReference<>(pref);

        client = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    public void disconnect() {
        if (client.isConnected() || client.isConnecting()) {
            client.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // unused yet
    }


    @SuppressWarnings("unused")
    public void resolveSettings(Activity activity) {

        // Only status code 6 has something to start. Success and every other code leave this call
        // a no-op.
        if (status != null && status.getStatusCode() == 6) {

            try {
                // If the resolution cannot be started, the failure is dropped and the summary
                // keeps its last text.
                status.startResolutionForResult(activity, 1);
            } catch (IntentSender.SendIntentException unused) {
                // ignore here
            }

        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Preference pref = preference.get();

        if (pref != null) {
            pref.setSummary(securetrading.mpos.trust.R.string.location_services_disabled);
        }

    }

    @Override
    public void onResult(LocationSettingsResult result) {
        Preference pref = preference.get();

        // Stored before the preference check, so resolveSettings still works after the preference
        // is gone.
        status = result.getStatus();

        if (pref != null) {
            Log2.debug(TAG, "LocationServices: Got " + status);

            pref.setSummary(statusMessages.get(status.getStatusCode(), securetrading.mpos.trust.R.string.location_services_unsupported));
        }

    }


    /**
     * Checks if App has permission to access location. Without it, preference summary is set to the "forbidden" string.
     * Otherwise the connect procedure is started, unless the client is already connecting; if it is already connected,
     * {@link #onConnected(Bundle)} is called directly to check the location settings.
     */
    public void checkAndConnect(Activity activity) {

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Preference pref = preference.get();

            if (pref != null) {
                pref.setSummary(securetrading.mpos.trust.R.string.location_services_forbidden);
            }

        } else if (!client.isConnecting()) {
            if (client.isConnected()) // already
            {
                onConnected(null);
            } else {
                client.connect();
            }
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onConnected(Bundle connectionHint) {
        LocationRequest request = new LocationRequest();
        request.setInterval(1_000_000L);
        request.setFastestInterval(1_000_000L);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder().addLocationRequest(request);
        settingsBuilder.setAlwaysShow(true);

        // The answer arrives in onResult because this object is passed as the result callback.
        LocationServices.SettingsApi.checkLocationSettings(client, settingsBuilder.build()).setResultCallback(this);
    }


}
