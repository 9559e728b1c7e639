/*
 * Implements DialogProvider by passing each call straight to the matching static builder in
 * DashboardDialogs, so the standard dashboard dialogs can be obtained through the interface.
 */
package com.telbelia.mpos.dashboard;

import android.content.Context;

import com.telbelia.mpos.ui.dialog.DialogBuilder;

public class DefaultDialogProvider implements DialogProvider {

    @Override public DialogBuilder busyDialog(Context context) {
        return DashboardDialogs.busyDialog(context);
    }

    @Override public DialogBuilder unsupportedTerminalDialog(Context context) {
        return DashboardDialogs.unsupportedTerminalDialog(context);
    }

    @Override public DialogBuilder notConnectedDialog(Context context) {
        return DashboardDialogs.notConnectedDialog(context);
    }
}
