/*
 * Holds a weak handle to the latest activity passed to setCurrentActivity and relaunches that
 * activity's own class on request, reporting false when nothing usable is held.
 */
package com.telbelia.mpos.helpers;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

public class ActivityRestarter {

    /**
     * Weak so this static field does not keep a destroyed activity in memory.
     */
    private static WeakReference<Activity> currentActivity;

    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public static boolean restartCurrentActivity() {
        if (currentActivity != null) {
            Activity activity = currentActivity.get();
            if (activity != null && !activity.isFinishing()) {
                Intent i = new Intent(activity, activity.getClass());
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(i);
                return true;
            }
        }
        return false;
    }
}
