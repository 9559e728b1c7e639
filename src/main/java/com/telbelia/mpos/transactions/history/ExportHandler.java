/*
 * Routes dialog result messages to an ExportTransactionsFragment: codes 1001, 1002 and 1003 call
 * performExport, onExportCanceled and sendEmail, and any other code is ignored. The fragment is
 * held through a weak reference, so a pending message does not keep it alive.
 */
package com.telbelia.mpos.transactions.history;

import android.os.Handler;
import android.os.Message;

import com.telbelia.sdk.mpos.util.Log2;

import java.lang.ref.WeakReference;

class ExportHandler extends Handler {

    private static final String LOG_TAG = Log2.shortTagOf(ExportHandler.class);

    private final WeakReference<ExportTransactionsFragment> fragmentRef;

    ExportHandler(ExportTransactionsFragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        ExportTransactionsFragment fragment = fragmentRef.get();
        // A message that arrives after the fragment was collected is logged and dropped.
        if (fragment == null) {
            Log2.warn(LOG_TAG, "ExportTransactionsFragment was garbage collected. Cannot process incoming message " + msg);
            return;
        }
        // dialog actions: 1001 export confirmed, 1002 canceled, 1003 send e-mail
        switch (msg.what) {
            case 1001:
                fragment.performExport();
                break;
            case 1002:
                fragment.onExportCanceled();
                break;
            case 1003:
                fragment.sendEmail();
                break;
        }
    }
}
