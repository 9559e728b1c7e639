/*
 * Builds the message dialogs used around transaction export: nothing to export, confirm before
 * export showing the downloads folder, export finished with a share option, and storage
 * unavailable. Each dialog is built non-cancelable, so the user has to answer it with a button.
 * The request codes passed in are bound to the buttons, which lets the caller tell from the
 * returned code what the user chose.
 */
package com.telbelia.mpos.transactions.history;

import android.content.Context;

import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.util.FileUtils;

import securetrading.mpos.trust.R;

class ExportDialogs {

    static ActionDialog createNoTransactionsDialog(Context context) {
        String title = context.getString(R.string.transaction_export_title_no_transactions);
        String message = context.getString(R.string.transaction_export_message_no_transactions);

        return new ActionDialog.MessageDialogBuilder().setTitle(title).setMessage(message).setCancelable(false).create();
    }

    /**
     * The positive button carries cancelRequestCode and the negative button carries
     * exportRequestCode, so callers must match on the codes and not on button position.
     */
    static ActionDialog createExportConfirmDialog(Context context, int cancelRequestCode, int exportRequestCode) {
        String title = context.getString(R.string.transaction_export_title_android);
        // The absolute downloads path is formatted into the message, a blank line separates it,
        // and the continue question comes last.
        StringBuilder message = new StringBuilder(context.getString(R.string.transaction_export_message,
                                                                    FileUtils.getDownloadsDirectory().getAbsoluteFile()));
        message.append('\n');
        message.append('\n');
        message.append(context.getString(R.string.continue_question));

        return new ActionDialog.MessageDialogBuilder()
                .setTitle(title)
                .setMessage(message)
                .setPositiveAction(cancelRequestCode)
                .setNegativeAction(exportRequestCode)
                .setCancelable(false)
                .create();
    }

    static ActionDialog createExportDoneDialog(Context context, String exportDirectory, int shareRequestCode, int okRequestCode) {
        StringBuilder message = new StringBuilder(context.getString(R.string.transaction_export_success));
        // The line naming the export directory is added only when FileUtils.isPOrLater() returns
        // false; otherwise the message is just the success text.
        if (!FileUtils.isPOrLater()) {
            message.append('\n');
            message.append('\n');
            message.append(context.getString(R.string.transaction_export_success_file_info_android, exportDirectory));
        }
        String title = context.getString(R.string.transaction_export_title_android);

        // The positive button is relabelled as the send action and reports shareRequestCode, while
        // the negative button shows the platform OK text and reports okRequestCode.
        return new ActionDialog.MessageDialogBuilder()
                .setTitle(title)
                .setMessage(message)
                .setIcon(0)
                .setPositiveAction(shareRequestCode)
                .setPositiveText(R.string.action_send_export_title)
                .setNegativeAction(okRequestCode)
                .setNegativeText(android.R.string.ok)
                .setCancelable(false)
                .create();
    }

    static ActionDialog createSdCardUnavailableDialog(Context context) {
        String title = context.getString(R.string.dialog_warning_title);
        String message = context.getString(R.string.sd_card_not_available);

        return new ActionDialog.MessageDialogBuilder().setTitle(title).setMessage(message).setCancelable(false).create();
    }

}
