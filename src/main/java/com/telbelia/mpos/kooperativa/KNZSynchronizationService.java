package com.telbelia.mpos.kooperativa;

import android.app.IntentService;
import android.content.Intent;

import com.telbelia.mpos.payment.BasePaymentActivity;

/**
 * A class representing the synchronization data into KNZ backend.
 */
public class KNZSynchronizationService extends IntentService {

    /**
     * IntentService handles each intent on a single background worker thread, one at a time. The
     * name passed to super labels that thread.
     */
    public KNZSynchronizationService() {
        super("KNZSynchronizationService");
    }

    public static Intent createIntent(androidx.fragment.app.FragmentActivity fragment) {
        return null;
    }

    public static Intent createPaymentIntent(BasePaymentActivity activity, KnzReceiptTask knzReceiptTask) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
