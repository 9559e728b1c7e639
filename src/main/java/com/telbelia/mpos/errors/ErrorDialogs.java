/*
 * Builds the app's generic error dialog with a warning title, a general error message and an OK
 * button. It is returned as a builder so callers can change it before showing it.
 */
package com.telbelia.mpos.errors;

import android.content.Context;
import android.content.DialogInterface;

import com.telbelia.mpos.ui.dialog.ActionDialog;

import securetrading.mpos.trust.R;

public final class ErrorDialogs {

    /**
     * The context is used only to resolve the title and message strings.
     */
    public static ActionDialog.MessageDialogBuilder createErrorDialog(final Context context) {
        return new ActionDialog.MessageDialogBuilder()
                .setTitle(context.getString(R.string.dialog_warning_title))
                .setMessage(context.getString(R.string.error_occurred))
                .setPositiveButton(R.string.ok, DialogInterface.BUTTON_POSITIVE);
    }
}
