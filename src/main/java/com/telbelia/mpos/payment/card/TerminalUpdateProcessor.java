/*
 * Holds the terminal update state, starting at INIT, and logs each transition made through
 * setState. startUpdate moves to DOING_UPDATE before launching TerminalUpdateActivity for the
 * given device, so the state already shows a running update when the activity starts.
 */
package com.telbelia.mpos.payment.card;

import android.app.Activity;
import android.content.Intent;

import com.telbelia.mpos.update.TerminalUpdateActivity;
import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.util.Log2;

class TerminalUpdateProcessor {
    private static final String logTag = Log2.shortTagOf(TerminalUpdateProcessor.class);
    private TerminalUpdate state = TerminalUpdate.INIT;

    public TerminalUpdate getState() {
        return state;
    }

    void startUpdate(Activity activity, XPayExternalDevice device) {
        Log2.verbose(logTag, "doUpdate");
        setState(TerminalUpdate.DOING_UPDATE);
        Intent intent = TerminalUpdateActivity.newIntent(activity, device, false, 200);
        activity.startActivity(intent);
    }

    public void setState(TerminalUpdate state) {
        Log2.verbose(logTag, "Changing Terminal update from " + this.state + " to " + state);
        this.state = state;
    }
}
