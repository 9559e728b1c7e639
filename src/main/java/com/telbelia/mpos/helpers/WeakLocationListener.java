/*
 * Forwards location updates to a weakly held listener, so registering this wrapper does not keep
 * the real listener alive; once it is collected, updates are dropped silently.
 */
package com.telbelia.mpos.helpers;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

import java.lang.ref.WeakReference;

/**
 * Simple weak reference wrapper for a LocationListener.
 */
public class WeakLocationListener implements LocationListener {

    private final WeakReference<LocationListener> listenerRef;

    public WeakLocationListener(LocationListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationListener l = listenerRef.get();
        if (l == null) {
            return;
        }
        l.onLocationChanged(location);
    }
}
