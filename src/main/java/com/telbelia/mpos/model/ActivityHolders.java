/*
 * Two small holder types, each exposing one public, mutable Activity field.
 */
package com.telbelia.mpos.model;

import android.app.Activity;

public class ActivityHolders {

    public static class ActivityWrapper {
        public Activity activity;
    }

    public static class ActivityRef {
        public Activity activity;
    }
}
