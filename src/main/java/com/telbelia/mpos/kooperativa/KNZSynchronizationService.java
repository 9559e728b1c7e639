package com.telbelia.mpos.kooperativa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.payment.BasePaymentActivity;
import com.telbelia.sdk.mpos.util.Log2;

/**
 * A class representing the synchronization data into KNZ backend.
 * <p>
 * The code names no KNZ backend (no address, protocol or credentials), so nothing can be sent:
 * every run leaves the receipts unsent. It records the attempt time in {@link SyncState}, stores
 * the reason under the preference "knzErrorMessage" and posts a {@link KnzMarker}, from which the
 * dashboard shows the failure bar that retries.
 */
public class KNZSynchronizationService extends IntentService {

    private static final String TAG = Log2.shortTagOf(KNZSynchronizationService.class);
    private static final String EXTRA_PARAMS = "syncParams";
    static final String NO_BACKEND = "no KNZ backend is configured";

    /**
     * IntentService handles each intent on a single background worker thread, one at a time. The
     * name passed to super labels that thread.
     */
    public KNZSynchronizationService() {
        super("KNZSynchronizationService");
    }

    public static Intent createIntent(androidx.fragment.app.FragmentActivity fragment) {
        return new Intent(fragment.getApplicationContext(), KNZSynchronizationService.class);
    }

    public static Intent createPaymentIntent(BasePaymentActivity activity, KnzReceiptTask knzReceiptTask) {
        return createIntent(activity).putExtra(EXTRA_PARAMS, knzReceiptTask.getSyncParams());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        Log2.info(TAG, "KNZ receipts not sent (" + NO_BACKEND + "): " + intent.getParcelableExtra(EXTRA_PARAMS));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("knzErrorMessage", NO_BACKEND).apply();
        new SyncState(context).setLastSyncTime(System.currentTimeMillis());
        EventBusHelper.post(new KnzMarker());
    }
}
