/*
 * Handler that holds its WizardItemListener weakly and, for each message, returns early with a
 * warning once that listener has been garbage collected.
 */
package com.telbelia.mpos.wizard;

import android.os.Handler;
import android.os.Message;

import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;

class WizardHandler extends Handler {

    private static final String logTag = Log2.shortTagOf(WizardHandler.class);

    /**
     * Weak so that queued messages do not keep the listener alive.
     */
    private final WeakReference<WizardItemListener> activityRef;

    public WizardHandler(WizardItemListener activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        WizardItemListener activity = activityRef.get();

        if (activity == null) {
            Log2.warn(logTag, "WizardActivity was garbage collected");
            return;
        }

        int what = msg.what;
    }
}
