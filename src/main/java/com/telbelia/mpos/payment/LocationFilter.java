/*
 * Static rules for Android location fixes: whether one is recent enough to use, and whether a new
 * fix should replace the current best one. Decisions rest on the fix's age, its time difference
 * from the current best, the difference in reported accuracy and whether both came from the same
 * provider.
 */
package com.telbelia.mpos.payment;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

class LocationFilter {
    /**
     * A null location is never recent; recent means under 15 minutes old, that is under 900000 ms.
     */
    public static boolean isRecent(Location location) {
        if (location == null) {
            return false;
        }

        long ageMillis = getAgeMillis(location);
        boolean isRecent = ageMillis < 1000 * 60 * 15;

        return isRecent;
    }

    /**
     * location itself must not be null. Example: a fix three minutes newer wins whatever its
     * accuracy, and one three minutes older always loses.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 2;
        boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 2;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is the reported radius in metres, so a larger value is worse; the difference is
        // truncated to int, so 10.8 against 10.2 gives 0, neither more nor less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = providersEqual(location.getProvider(), currentBestLocation.getProvider());

        // Inside the two-minute window, a more accurate fix wins, and a newer fix that is not less
        // accurate wins. A newer fix from the same provider also wins unless it is over 200 m
        // worse. Example: newer by 30 s and 150 m worse from the same provider gives true; 250 m
        // worse gives false.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else //noinspection RedundantIfStatement
            if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Two null providers count as equal; a null and a non-null one do not.
     */
    private static boolean providersEqual(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * From API 17 the age comes from the monotonic elapsed-realtime clock, so wall-clock changes
     * don't affect it, and nanoseconds are divided down to milliseconds. Older devices use
     * wall-clock time minus the fix time.
     */
    private static long getAgeMillis(Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long currentNanos = SystemClock.elapsedRealtimeNanos();
            long locationNanos = location.getElapsedRealtimeNanos();
            long ageNanos = currentNanos - locationNanos;
            return ageNanos / 1000000L;
        } else {
            return System.currentTimeMillis() - location.getTime();
        }
    }
}
