/*
 * Passes messages posted to the transaction list handler on to the fragment, keeping only a weak
 * reference so that pending messages do not keep the fragment alive. Code 301 starts a backup, 302
 * continues deletion with a Boolean, and 303 shares exported transactions by Uri. For 302 and 303,
 * obj must be an Object[] whose first element has that type.
 */
package com.telbelia.mpos.transactions.history;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;

/**
 * Handler for transactions list.
 * Holds a weak reference to the fragment so it is properly destroyed when exiting.
 */
class TransactionsListHandler extends Handler {

    private static final String TAG = Log2.shortTagOf(TransactionsListHandler.class);

    private WeakReference<TransactionsListFragment> fragmentRef;

    public TransactionsListHandler(TransactionsListFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message message) {
        TransactionsListFragment fragment = fragmentRef.get();
        // Once the fragment has been collected, the message is dropped with a warning.
        if (fragment == null) {
            Log2.warn(TAG, "TransactionsListFragment was garbage collected. Cannot process event '" + message + "'");
        } else {
            // Codes other than 301, 302 and 303 are ignored.
            switch (message.what) {
                case 301:
                    fragment.backupAllTransactions();
                    break;
                case 302:
                    // A null first element would fail when unboxed, and a non-array obj throws
                    // ClassCastException.
                    fragment.continueDeletion(((Boolean) ((Object[]) message.obj)[0]));
                    break;
                case 303:
                    fragment.sendExportedTransactions(((Uri) ((Object[]) message.obj)[0]));
                    break;
            }
        }
    }
}
