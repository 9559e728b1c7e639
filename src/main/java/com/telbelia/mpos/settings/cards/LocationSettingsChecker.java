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
import com.google.android.gms.common.api.h;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.g;

import java.lang.ref.WeakReference;

/**
 * Bridges the location client to a preference summary. Connection callbacks and the settings
 * result each set the summary string, and only the last result is kept for resolveSettings.
 */
public class LocationSettingsChecker implements com.google.android.gms.common.api.d.b_2,
                                                    com.google.android.gms.common.api.d.c_2,
                                                    h<g> {

    private static final String TAG = Log2.shortTagOf(LocationSettingsChecker.class);


    /**
     * Status codes missing from this map fall back to location_services_unsupported in a(g).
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
    final com.google.android.gms.common.api.d client;


    /**
     * Last settings result. It stays null until a(g) runs, and resolveSettings does nothing while
     * it is null.
     */
    Status status;


    public LocationSettingsChecker(Preference pref, Activity activity) {
        preference = new WeakReference<>(pref);

        client = new com.google.android.gms.common.api.d.a_2(activity)
                .a((com.google.android.gms.common.api.d.b_2) this)
                .a((com.google.android.gms.common.api.d.c_2) this)
                .a(com.google.android.gms.location.e.a)
                .b();
    }


    public void disconnect() {
        if (client.e()) {
            client.d();
        }
    }

    @Override
    public void a(int cause) {
        // unused yet
    }


    @SuppressWarnings("unused")
    public void resolveSettings(Activity activity) {

        // Only status code 6 has something to start. Success and every other code leave this call
        // a no-op.
        if (status != null && status.f() == 6) {

            try {
                // If the resolution cannot be started, the failure is dropped and the summary
                // keeps its last text.
                status.a(activity, 1);
            } catch (IntentSender.SendIntentException unused) {
                // ignore here
            }

        }

    }

    @Override
    public void a(com.google.android.gms.common.b_2 connectionResult) {
        Preference pref = preference.get();

        if (pref != null) {
            pref.f(securetrading.mpos.trust.R.string.location_services_disabled);
        }

    }

    @Override
    public void a(g result) {
        Preference pref = preference.get();

        // Stored before the preference check, so resolveSettings still works after the preference
        // is gone.
        status = result.a();

        if (pref != null) {
            Log2.debug(TAG, "LocationServices: Got " + status);

            pref.f(statusMessages.get(status.f(), securetrading.mpos.trust.R.string.location_services_unsupported));
        }

    }


    /**
     * Checks if App has permission to access location. Without it, preference summary is set to the "forbidden" string.
     * Otherwise the connect procedure is started, unless the client is already connecting; if it is already connected,
     * {@link #c(Bundle)} is called directly to check the location settings.
     */
    public void checkAndConnect(Activity activity) {

        if ((androidx.core.content.a_2.b(activity, Manifest.permission.ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
            Preference pref = preference.get();

            if (pref != null) {
                pref.f(securetrading.mpos.trust.R.string.location_services_forbidden);
            }

        } else if (!client.f()) {
            if (client.e()) // already
            {
                c(null);
            } else {
                client.c();
            }
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public void c(Bundle connectionHint) {
        LocationRequest request = new LocationRequest();
        request.a(1_000_000L);
        request.b(1_000_000L);
        // priority 100: high accuracy
        request.a(100);


        com.google.android.gms.location.f.a_2 settingsBuilder = new com.google.android.gms.location.f.a_2().a(request);
        settingsBuilder.a(true);

        // The answer arrives in a(g) because this object is passed as the result callback.
        com.google.android.gms.location.e.d.a(client, settingsBuilder.a()).a(this);
    }


}
