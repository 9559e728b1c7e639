/*
 * Builds the dashboard's message dialogs from string resources. Four methods return builders, for
 * the close-batch confirmation, busy, unsupported-terminal and not-connected messages. Two helpers
 * instead create a busy or no-reversal warning and show it on the given activity at once.
 */
package com.telbelia.mpos.dashboard;

import android.content.Context;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.DialogBuilder;
import com.telbelia.mpos.ui.helper.CloseBathUpdateHelper;

import securetrading.mpos.trust.R;

public class DashboardDialogs {

    public static ActionDialog.MessageDialogBuilder closeBatchDialog(BaseActivity activity, int positiveStringId, int negativeStringId) {
        String title = activity.getString(R.string.warning_close_batch_to_start);
        // The message is the close-batch warning. When CloseBathUpdateHelper resolves the saved
        // terminal address to UPDATE, a blank line and an update hint are added to it. Despite its
        // name, title ends up in the message, while the dialog title is the confirmation string.
        String detail = CloseBathUpdateHelper.resolveUpdateAction(AppPreferences.getInstance().getIcmpDeviceAddress()) == CloseBathUpdateHelper.UpdateAction.UPDATE ? title + "\n\n" + activity.getString(R.string.terminal_update_close_batch_hint) : title;
        String stock = activity.getString(R.string.confirmation);
        // The Yes and No buttons are paired with the caller's positiveStringId and
        // negativeStringId.
        return new ActionDialog.MessageDialogBuilder().setTitle(stock).setMessage(detail).setPositiveButton(R.string.yes, positiveStringId).setNegativeButton(R.string.no, negativeStringId);
    }

    public static DialogBuilder busyDialog(Context context) {
        String title = context.getString(R.string.terminal_busy);
        String detail = context.getString(R.string.terminal_busy_description);
        return new ActionDialog.MessageDialogBuilder().setTitle(title).setMessage(detail);
    }

    public static DialogBuilder unsupportedTerminalDialog(Context context) {
        // The terminal name is passed as a fixed format argument to the resource string, and this
        // dialog has no title.
        String detail = context.getString(R.string.dialog_warning_unsupported_terminal, "Ingenico ICMP");
        return new ActionDialog.MessageDialogBuilder().setMessage(detail);
    }

    public static DialogBuilder notConnectedDialog(Context context) {
        String title = context.getString(R.string.terminal_not_connected);
        String detail = context.getString(R.string.terminal_not_connected_description);
        return new ActionDialog.MessageDialogBuilder().setTitle(title).setMessage(detail);
    }

    /**
     * Uses the same strings as busyDialog, but creates the dialog through ActionDialog.create and
     * shows it immediately instead of returning a builder.
     */
    public static void showBusyDialog(BaseActivity activity) {
        String title = activity.getString(R.string.terminal_busy);
        String detail = activity.getString(R.string.terminal_busy_description);
        ActionDialog d = ActionDialog.create(title, detail, 0);
        activity.showDialog(d);
    }

    /**
     * Creates a warning-titled dialog saying there is no transaction to reverse, and shows it on
     * the activity straight away.
     */
    public static void showReverseWarning(BaseActivity activity) {
        String title = activity.getString(R.string.dialog_warning_title);
        String warning = activity.getString(R.string.warning_message_no_transaction_to_reverse);
        ActionDialog d = ActionDialog.create(title, warning, 0);
        activity.showDialog(d);
    }
}
