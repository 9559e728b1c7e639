/*
 * Receives dialog results as an action code with optional data, and Messages.
 */
package com.telbelia.mpos.ui.dialog;

import android.os.Message;

public interface ResultCallback {

    void deliverResult(int actionCode, Object... data);

    void onMessage(Message message);

}
