/*
 * Runs a Masterpass (MCM) payment by posting a register request on the event bus and blocking the
 * calling thread until a one-shot subscriber has handled the reply. startPayment first requires a
 * network connection. It then may start a background device check, records the description, marks
 * the request as MCM and derives amount, currency, payee and note. The subscriber maps the reply
 * status to a PaymentResult; on SUCCESS it builds and persists a transaction carrying the returned
 * id, order number and pairing URL. It hands that result back through the lock-guarded field.
 * getIntent later reads the pairing URL that createTransaction stored in the request extras.
 */
package com.telbelia.mpos.payment;

import android.content.Context;
import android.content.Intent;

import com.telbelia.mpos.api.device.BlockCheckListener;
import com.telbelia.mpos.cloud.model.NextDocumentNumbers;
import com.telbelia.mpos.database.DocumentHeaderProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.DeviceBlockChecker;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.ui.activity.PaymentMcmActivity;
import com.telbelia.mpos.util.DecimalHelper;
import com.telbelia.mpos.util.NetworkUtils;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.mpos.util.TransactionFactory;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionRegisterRequest;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionRegisterResponse;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

import java.math.BigDecimal;

class MasterpassPaymentHandler implements PaymentHandler {

    private static final String TAG = Log2.shortTagOf(MasterpassPaymentHandler.class);

    /**
     * Guards result and is the monitor the caller waits on and the subscriber notifies.
     */
    private final Object lock = new Object();
    /**
     * Written by the subscriber and read by startPayment once it is non-null; it is shared across
     * calls on the same handler instance.
     */
    private PaymentResult result;

    @Override
    public Intent getIntent(Context context, TransactionRequest request, Transaction transaction, int titleId) {
        // The pairing URL is taken from the request extras, where createTransaction stored it
        // under pairingURL after a successful register reply.
        return new Intent(context, PaymentMcmActivity.class)
                .putExtra("transactionIdDb", transaction.getId())
                .putExtra("transaction_request", request)
                .putExtra("master_pass_pairing_url", request.getExtras().getString("pairingURL"));
    }

    @Override
    public PaymentResult startPayment(final Context context, final TransactionRequest request, final PaymentDialogs dialogs) {
        // Checked before anything else, so without a connection nothing is recorded and no request
        // is posted.
        if (!NetworkUtils.isConnected(context)) {
            Log2.warn(TAG, "Unable to process transaction - no network connection available");
            return new PaymentResult(dialogs.getNoNetworkDialog(context));
        }

        if (DeviceBlockChecker.needsUpdateNotice()) {
            Log2.verbose(TAG, "Doing a DeviceApi request in the background to check state of the app.");
            DeviceBlockChecker.sendDeviceApiCheck((BlockCheckListener) null);
        }

        AppPreferences.getInstance().addPaymentDescription(request);

        request.setPaymentMethod(PaymentMethodEnum.MCM);

        // The VAT total is rounded half up to two decimals, for example 12.345 becomes 12.35.
        BigDecimal amount = DecimalHelper.setScaleHalfUp(request.getSelectedPaymentConfig().getVatTotal(), 2);
        XPayCurrency currency = request.getCurrency();
        // A missing currency throws instead of returning a dialog, so it reaches the caller as an
        // exception.
        if (currency == null) {
            throw new IllegalStateException("No currency set");
        }
        // The payee falls back to the items detail when the description is null or empty.
        String payee = !StringUtils.isEmpty(request.description) ? request.description : request.itemsDetail;
        String note = StringUtils.toStringSafe(request.getVariableSymbol(), false);

        // The subscriber is registered before the request is posted, so a reply delivered straight
        // away is still caught. It unregisters itself on the first reply, so only one reply per
        // registration is handled.
        EventBusHelper.register(new Object() {
            @Subscribe
            @SuppressWarnings("unused")
            public void onXPayMasterpassTransactionRegisterResponseEvent(final TransactionRegisterResponse response) {
                Log2.debug(TAG, "Just got XPayMasterpassTransactionRegisterResponse " + response);
                EventBusHelper.unregister(this);

                PaymentResult result;
                // A reply with no status is treated like EMPTY and gets the empty-result dialog.
                if (response.status == null) {
                    Log2.warn(TAG, "No responseStatus in received event. Stop processing");
                    result = new PaymentResult(dialogs.getEmptyResultDialog(context));
                } else {
                    switch (response.status) {
                        case SUCCESS:
                            try {
                                // The stored transaction carries the id, order number and pairing
                                // URL returned in the reply.
                                Transaction transaction = createTransaction(context, request, response.transactionId,
                                        response.orderNumber, response.pairingUrl);

                                new DocumentHeaderProvider(context).create(transaction.getDocumentHeader());

                                TransactionProvider transactionProvider = new TransactionProvider(context);
                                transactionProvider.create(transaction);

                                result = new PaymentResult(transaction);
                            } catch (TransactionFactory.DocumentHeaderException e) {
                                result = new PaymentResult(dialogs.getErrorDialog(context));
                            }
                            break;
                        case EMPTY:
                            result = new PaymentResult(dialogs.getEmptyResultDialog(context));
                            break;
                        case FAIL:
                            result = new PaymentResult(dialogs.getFailedDialog(context));
                            break;
                        // Any other status gets the generic error dialog.
                        default:
                            result = new PaymentResult(dialogs.getErrorDialog(context));
                    }
                }
                // Setting the field and notifying under the same lock lets the waiting loop in
                // startPayment see the new value when it wakes.
                synchronized (lock) {
                    MasterpassPaymentHandler.this.result = result;
                    lock.notify();
                }
            }
        });

        // Posted only after the subscriber is in place.
        EventBusHelper.post(new TransactionRegisterRequest(amount, currency, payee, note));

        // block until the register response has been handled
        synchronized (lock) {
            // Waits with no timeout until a result is set; the loop also absorbs spurious
            // wake-ups, and interrupts are swallowed, so the thread keeps waiting.
            while (result == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    //ignore
                }
            }
        }

        return result;
    }

    private Transaction createTransaction(Context context, TransactionRequest request, Long transactionId, String orderNumber, String pairingUrl)
            throws TransactionFactory.DocumentHeaderException {
        // Stores the pairing URL on the request, which getIntent reads back when opening the
        // payment screen.
        request.getExtras().putString("pairingURL", pairingUrl);

        Transaction transaction = TransactionFactory.createTransaction(context, request, request.getSelectedPaymentConfig().getVatTotal(), request.type,
                request.getVariableSymbol());
        // The Masterpass transaction id and order number from the reply go into the transaction
        // here.
        transaction = TransactionFactory.initMcmTransaction(context, transaction, transactionId, orderNumber);
        transaction = TransactionFactory.buildReceiptHeader(transaction, new NextDocumentNumbers(new DocumentHeaderProvider(context)),
                request.getAmountCalculator(), request.getSelectedPaymentConfigBuilder(), request.getOriginalDocumentNumber());
        return transaction;
    }

    @Override
    public boolean requiresNetwork() {
        // Registering the payment goes over the network, which startPayment also checks itself.
        return true;
    }
}
