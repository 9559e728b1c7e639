/*
 * Opens the transaction detail screen. newIntent puts the Transaction in the intent under
 * "transaction_key", and resolveFragment keeps any fragment it is given, creating a
 * TransactionDetailsFragment only when it gets none.
 */
package com.telbelia.mpos.transactions.history;

import android.content.Context;
import android.content.Intent;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.ui.activity.BaseActivity;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.TRANSACTION_DETAIL)
public class TransactionDetailsActivity extends BaseActivity {

    public static Intent newIntent(Context context, Transaction transaction) {
        Intent intent = new Intent(context, TransactionDetailsActivity.class);
        // TransactionDetailsFragment reads the same "transaction_key" name from its arguments.
        intent.putExtra("transaction_key", transaction);
        return intent;
    }

    @Override
    protected Object resolveFragment(Object f) {
        return f == null ? new TransactionDetailsFragment() : f;
    }
}
