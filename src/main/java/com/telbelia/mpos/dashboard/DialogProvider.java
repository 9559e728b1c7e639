/*
 * Supplies dialog builders for a busy, unsupported or unconnected terminal, each built from the
 * given context.
 */
package com.telbelia.mpos.dashboard;

import android.content.Context;

import com.telbelia.mpos.ui.dialog.DialogBuilder;

public interface DialogProvider {

    DialogBuilder busyDialog(Context context);

    DialogBuilder unsupportedTerminalDialog(Context context);

    DialogBuilder notConnectedDialog(Context context);

}
