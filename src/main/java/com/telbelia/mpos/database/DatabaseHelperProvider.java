/*
 * Hands out one process-wide DaoProvider that is built lazily through ORMLite's OpenHelperManager.
 * Double-checked locking on the volatile static field means concurrent first calls build only one
 * helper. The application context is passed so the cached helper keeps no short-lived context
 * alive.
 */
package com.telbelia.mpos.database;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

public class DatabaseHelperProvider {

    private static volatile DaoProvider instance = null;

    public DaoProvider getHelper(Context context) {
        if(instance == null) {
            synchronized (DatabaseHelperProvider.class) {
                if(instance == null) {
                    instance = OpenHelperManager.getHelper(context.getApplicationContext(), DatabaseHelper.class); 
                }
            }
        }
        return instance;
    }
}
