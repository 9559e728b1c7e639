/*
 * Contract for events that can build their own dialog, given a context and a dialog id.
 */
package com.telbelia.mpos.eventbus;

import android.content.Context;

import com.telbelia.mpos.ui.dialog.ActionDialog;

public interface DialogProvider {

    ActionDialog createDialog(Context context, int dialogId);
}
