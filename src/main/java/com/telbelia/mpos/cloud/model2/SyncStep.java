/*
 * Base for one synchronization step, holding its Context; every step must be able to clear what it
 * stored.
 */
package com.telbelia.mpos.cloud.model2;

import android.content.Context;

abstract class SyncStep<TO_SAVE> {

    SyncStep(Context context) {
        this.context = context;
    }

    abstract void clear();

    protected final Context context;
}
