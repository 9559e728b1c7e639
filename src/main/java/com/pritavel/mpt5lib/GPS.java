/*
 * Sends the phone's GPS position to the device. The constructor starts a loop that runs
 * refreshLocationUpdates every 2000 ms. That method registers a GPS listener while enabled is true
 * and removes it once enabled is false. The listener stores at most one location per second in
 * lastFix. sendPosition, limited to one send per second, encodes lastFix into a 12-byte payload
 * and sends it as command 74. The enabled flag is guarded by lock, and lastFix by its own monitor,
 * because listener callbacks and senders both touch it.
 */
package com.pritavel.mpt5lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

public class GPS
{
        Context context;
        MPT5 mpt5;
        LocationListener locationListener;
        LocationManager locationManager;

        public enum GpsMode
        {
            OFF,
            ONLY_GPS,
            LOCATION_NAMES
        }

        class LocationFix
        {
            Location location;
            boolean fixed;
        }
        /**
         * Shared between the listener callbacks and sendPosition; every access synchronizes on
         * this object.
         */
        LocationFix lastFix = new LocationFix();
        long lastSendTime;
        byte sequence;
        boolean enabled;
        GpsMode mode = GpsMode.OFF;
        long lastLocationTime = 0;
        /**
         * Guards only enabled; the location fields use lastFix's monitor instead.
         */
        Object lock = new Object();

        public GPS(Context context, MPT5 mpt5) {
            this.mpt5 = mpt5;
            this.context = context;

            // The no-argument Handler binds to the constructing thread's Looper, so the object
            // must be created on a thread that has one.
            final Handler handler = new Handler();
            Runnable rInvoke = new Runnable() {
                @Override
                public void run() {
                    refreshLocationUpdates();
                    // The loop reschedules itself on every run, and nothing here cancels it.
                    handler.postDelayed(this, 2000);
                }
            };
            handler.post(rInvoke);
        }

    void sendPosition()
        {
            boolean oldEnabled;

            synchronized (lock)
                {
                    oldEnabled = enabled;
                }

            if (!oldEnabled)
                return;
            // Sends at most once per 1000 ms, even when called more often.
            if (!CodecUtils.isExpired(lastSendTime, 1000))
                return;

            sequence = mpt5.nextSeq();

            byte[] payload = new byte[12];
            synchronized (lastFix)
                {
                    payload[0] = sequence;
                    // The last byte is 2 for a location with a fix, 0 for a stored location
                    // without a fix, and 1 when no location has been received yet.
                    if (lastFix.location != null)
                        {
                            double longitude = lastFix.location.getLongitude();
                            // Values above 180 are mapped to negative degrees, so 350 becomes (360
                            // - 350) * -1 = -10, which is then marked 'W'.
                            if (longitude > 180)
                                longitude = (360 - longitude) * (-1);
                            double latitude = lastFix.location.getLatitude();
                            byte latMark = (byte)((latitude < 0) ? 'S' : 'N');
                            byte lonMark = (byte)((longitude < 0) ? 'W' : 'E');
                            // Degrees scaled to 1/10000 of a minute
                            longitude = ((longitude < 0) ? (longitude * (-1)) : (longitude)) * 600000;
                            int lat = (int)((long)(((latitude < 0) ? (latitude * (-1)) : (latitude)) * 600000) & 0xFFFFFFFFL);
                            int lon = (int)((long)(longitude) & 0xFFFFFFFFL);

                            CodecUtils.writeInt(payload, 1, lat);
                            payload[5] = latMark;
                            CodecUtils.writeInt(payload, 6, lon);
                            payload[10] = lonMark;
                            payload[11] = (byte)(lastFix.fixed ? 2 : 0);

                        }
                    else
                        payload[11] = 1;
                }

            byte[] GPSFrame = mpt5.buildFrame((byte)74, payload);
            mpt5.sendRaw(GPSFrame);
            // The timer is set after sending, so the next one-second window counts from this send.
            lastSendTime = SystemClock.elapsedRealtime();
        }

    void setEnabled(boolean value)
        {
            synchronized (lock)
                {
                    enabled = value;
                }
        }

    /**
     * Runs every 2000 ms. While enabled and not yet registered, it tries to register. If the GPS
     * provider is off or no location permission is granted, locationManager is set back to null so
     * the next tick tries again.
     */
    void refreshLocationUpdates()
        {
            boolean oldEnabled;

            synchronized (lock)
                {
                    oldEnabled = enabled;
                }

            if (oldEnabled)
                {
                    if (locationManager == null)
                        {
                            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                            if ((locationManager != null) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                locationManager = null;
                            if (locationManager != null)
                                {
                                    locationListener = new LocationListener() {

                                        @Override
                                        public void onLocationChanged(Location location)
                                            {
                                                // A fix that arrives within 1000 ms of the last
                                                // stored one is dropped.
                                                if (CodecUtils.isExpired(lastLocationTime, 1000))
                                                    {
                                                        synchronized (lastFix)
                                                            {
                                                                lastFix.location = location;
                                                                lastFix.fixed = true;
                                                            }
                                                        lastLocationTime = SystemClock.elapsedRealtime();
                                                    }
                                            }

                                        @Override
                                        public void onStatusChanged(String provider, int status, Bundle extras)
                                            {
                                                synchronized (lastFix)
                                                    {
                                                        // Any status other than AVAILABLE clears fixed, so
                                                        // sendPosition reports 0 while still sending the
                                                        // last stored coordinates.
                                                        if (status == LocationProvider.AVAILABLE)
                                                            {
                                                                lastFix.fixed = true;
                                                            }
                                                        else
                                                            lastFix.fixed = false;
                                                    }
                                            }

                                        @Override
                                        public void onProviderEnabled(String provider)
                                            {
                                            }

                                        @Override
                                        public void onProviderDisabled(String provider)
                                            {
                                                // Clearing the manager makes the next refresh tick
                                                // register a new listener once the provider is back.
                                                if (locationManager != null)
                                                    locationManager.removeUpdates(this);
                                                locationManager = null;
                                            }
                                    };
                                    // Before Android M, permissions are granted at install time;
                                    // from M on, fine or coarse location must be granted at
                                    // runtime. Updates are requested at least every 1000 ms with a
                                    // 0 m distance threshold.
                                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                                        else
                                            locationManager = null;
                                }
                        }
                }
            else
                {
                    if (locationManager != null)
                        {
                            // Disabling unregisters the listener but keeps lastFix, so a later
                            // enable can resend the old location until a new one arrives.
                            locationManager.removeUpdates(locationListener);
                            locationManager = null;
                        }
                }
        }
    }
