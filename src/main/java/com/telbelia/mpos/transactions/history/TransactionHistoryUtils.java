/*
 * Supports the delete-history flow with two dialogs, one reporting nothing to delete and one for
 * picking a period, and with queries driven by a month count. -1 selects every transaction; any
 * other count selects transactions older than the current time minus that many months.
 */
package com.telbelia.mpos.transactions.history;

import android.content.Context;
import android.os.Parcelable;

import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.ChoiceDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import securetrading.mpos.trust.R;

public class TransactionHistoryUtils {

    public static androidx.appcompat.app.AppCompatDialogFragment createNoTransactionsToDeleteDialog(Context context) {
        String title = context.getString(R.string.dialog_warning_title);
        String message = context.getString(R.string.no_transaction_to_delete);

        return new ActionDialog.MessageDialogBuilder().setTitle(title).setMessage(message).setCancelable(false).create();
    }

    public static androidx.appcompat.app.AppCompatDialogFragment createDeleteChoiceDialog(
            Context context, Parcelable[] options, int requestCode, int parentRequestCode) {
        String title = context.getString(R.string.which_transaction_delete);

        return ChoiceDialog.create(title, 0, options, requestCode, parentRequestCode);
    }

    private static Date monthsAgo(int numMonths) {
        // Calendar month arithmetic from the current moment; stepping from the 31st into a shorter
        // month lands on that month's last day.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MONTH, -numMonths);
        return now.getTime();
    }

    public static List<Transaction> findTransactionsForPeriod(DeletionPeriod deletionPeriod, TransactionProvider provider) {
        // A null provider or period gives null, not an empty list, so callers must check for null.
        if (provider == null || deletionPeriod == null) {
            return null;
        }

        // -1 months means all transactions
        if (deletionPeriod.getMonths() != -1) {
            // For example, 6 selects transactions older than six months before the current time.
            return provider.findOlderThan(monthsAgo(deletionPeriod.getMonths()));
        }

        return provider.findAll();
    }

    static boolean hasTransactionsToDelete(int months, TransactionProvider provider) {
        // -1 answers true without a query, so "all" is offered even if the table may be empty.
        if (months == -1) {
            return true;
        }

        // Only counting is done here, which is cheaper than loading rows just to test for any.
        return provider.countOlderThan(monthsAgo(months)) > 0;
    }

}
