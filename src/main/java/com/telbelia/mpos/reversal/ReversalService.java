/*
 * Background service that voids stored MCM payments which have waited longer than the reversal
 * timeout. Each start reads the candidates and posts a void request on the event bus for each one
 * not already pending, recording it in the static pendingReversals map. Void responses arrive on
 * the same bus, update the stored transaction and remove its map entry. If the list can't be read
 * or a void fails, the service schedules itself again in one minute; with no network it waits for
 * connectivity.
 */
package com.telbelia.mpos.reversal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.SparseArray;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.controller.WakeLockHolder;
import com.telbelia.mpos.helpers.ServiceScheduler;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.util.NetworkUtils;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.bus.event.mcmobile.ResponseStatus;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionVoidRequest;
import com.telbelia.sdk.mpos.bus.event.mcmobile.VoidResponse;
import com.telbelia.sdk.mpos.helper.DirectApiSettings;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Sends void requests for stored MCM transactions awaiting reversal for longer than the reversal
 * timeout. It reschedules itself when the list can't be read, a void fails, or there is no
 * connectivity.
 */
public class ReversalService extends Service {

    private static final String logTag = Log2.shortTagOf(ReversalService.class);

    // Keeps pending transactions yet not reversed for reversal
    private static final SparseArray<Transaction> pendingReversals = new SparseArray<>();
    /**
     * Static, so startReversal can take the lock before any instance exists; onDestroy releases
     * it.
     */
    private static final WakeLockHolder controller = new WakeLockHolder(SmartPosApp.getContext(), "ReversalService");

    private TransactionProvider transactionRepository;

    /**
     * Only acquires the shared wake lock; it does not start the service.
     */
    public static void startReversal() {
        controller.acquire();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        transactionRepository = new TransactionProvider(getApplicationContext());
        // Registering here is what lets the void response subscriber receive results; onDestroy
        // unregisters and ignores an IllegalArgumentException from that call.
        EventBusHelper.register(this);
    }

    @Override
    public void onDestroy() {
        Log2.verbose(logTag, "Destroying the service.");
        controller.release();
        try {
            EventBusHelper.unregister(this);
        } catch (IllegalArgumentException iae) {
            // Ignored.
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Iterable<Integer> pendingIds = getPendingIds();
        DirectApiSettings apiSettings = DirectApiSettings.getInstance();
        // Cut-off is now minus the reversal timeout, e.g. 60000 ms gives the moment one minute
        // ago; only MCM payments started before it are voided.
        final Date ageFilter = getCutoffDate(apiSettings.getReversalTimeoutMillis(this));
        final TransactionProvider.PeriodFilter filter = new TransactionProvider.PeriodFilter(PaymentMethodEnum.MCM, null, ageFilter);
        final List<Transaction> unreversedTransactions = transactionRepository.findForReversal(filter, pendingIds);
        if (unreversedTransactions == null) {
            Log2.debug(logTag, "Going to start ReversalService in one minute because it was not possible to get" +
                    " transaction list.");
            scheduleRetryInOneMinute();
        } else if (unreversedTransactions.isEmpty()) {
            Log2.verbose(logTag, "No transaction for reverse.");
        } else if (NetworkUtils.isConnected(getApplicationContext())) {
            Log2.verbose(logTag, "onStartCommand - current reversing transactions are " + pendingIds +
                    ". Found unreversed transactions " + unreversedTransactions);
            controller.acquire();
            boolean allReversed = true;
            for (Transaction transaction : unreversedTransactions) {
                if (transaction.getPaymentMethod() == PaymentMethodEnum.MCM) {
                    // The &= keeps allReversed false once any transaction is skipped because a
                    // void for it is already pending, which triggers the one-minute retry below.
                    allReversed &= reverseTransaction(transaction);
                }
            }

            if (!allReversed) {
                Log2.verbose(logTag, "Not all transactions were reversed. Scheduling restart in one minute.");
                scheduleRetryInOneMinute();
            }

            // Returns without stopSelf, so the service keeps running until the last pending void
            // response arrives and the subscriber stops it.
            return START_NOT_STICKY;
        } else {
            Log2.debug(logTag, "Scheduling start of ReversalService on Internet connectivity. " +
                    "There are " + unreversedTransactions.size() + " transactions for reversal.");
            scheduleOnConnectivity();
        }
        // Reached in the unreadable, empty and offline cases; with no voids sent, the service
        // stops at once and relies on the restart scheduled above, if any.
        stopSelf();

        return START_NOT_STICKY;
    }

    private Date getCutoffDate(int millis) {
        Calendar cal = Calendar.getInstance();
        // Subtracts the timeout from the current time, and add with a negative amount rolls larger
        // fields: 90000 ms back from 10:01:00 gives 9:59:30.
        cal.add(Calendar.MILLISECOND, -millis);
        return cal.getTime();
    }

    private boolean reverseTransaction(Transaction transaction) {
        boolean notBeingReversed = isNotBeingReversed(transaction);
        if (notBeingReversed) {
            Log2.info(logTag, "Processing reverse of MCM transaction " + transaction);
            // Put into the map before posting, so a response delivered during the post can find
            // and remove the entry.
            pendingReversals.put(transaction.getId(), transaction);
            // The void is keyed by payment id, while the response is matched back through
            // findMcmById with its transactionId.
            EventBusHelper.post(new TransactionVoidRequest(transaction.getPaymentId()));
        }
        return notBeingReversed;
    }

    private void scheduleOnConnectivity() {
        ServiceScheduler.getInstance().scheduleReversalOnConnect(getApplicationContext());
    }

    private void scheduleRetryInOneMinute() {
        // 60000 ms is the one-minute delay used for every retry in this service.
        ServiceScheduler.getInstance().scheduleReversalAlarm(getApplicationContext(), 60000);
    }

    @Subscribe
    public void onXPayMasterpassVoidResponse(VoidResponse response) {
        final long transactionId = response.transactionId;
        final Transaction transaction = transactionRepository.findMcmById(transactionId);
        // On success the stored transaction is marked DECLINED and its reversal flag is cleared;
        // any other status leaves it unchanged for the next attempt.
        if (response.status == ResponseStatus.SUCCESS) {
            transaction.setState(XPayTransactionState.DECLINED);
            transaction.setReversal(false);
            transactionRepository.update(transaction);
            Log2.info(logTag, "Void done successfully for transaction " + transaction);
        } else {
            Log2.warn(logTag, "Scheduling this service to be started in one minute again. An error occurred during reversing transaction " + transaction);
            scheduleRetryInOneMinute();
        }
        pendingReversals.remove(transaction.getId());
        // Stops the service only when no voids remain in flight, so responses for the rest still
        // reach this subscriber.
        if (pendingReversals.size() == 0) {
            stopSelf();
        }
    }

    private boolean isNotBeingReversed(Transaction transaction) {
        return pendingReversals.get(transaction.getId()) == null;
    }

    /**
     * Copies the SparseArray keys into a list because the repository query takes an Iterable of
     * ids.
     */
    private Iterable<Integer> getPendingIds() {
        final List<Integer> ids = new ArrayList<>(pendingReversals.size());
        for (int i = 0; i < pendingReversals.size(); i++) {
            int key = pendingReversals.keyAt(i);
            ids.add(key);
        }
        return ids;
    }
}
