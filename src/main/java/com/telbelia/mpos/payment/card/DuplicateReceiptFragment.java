/*
 * Requests a duplicate-receipt response from the payment terminal over the event bus and waits for
 * the outcome. onCreate registers for bus events and posts the request. Each
 * XPayTransactionResponse event overwrites a single stored field, and an
 * XPayEFTCommunicationFinished event hands the last stored response, possibly null, to the hosting
 * BaseActivity. A refusal notification cuts this short by storing a DECLINED response and
 * finishing at once. Progress, receipt and message events are only logged.
 */
package com.telbelia.mpos.payment.card;

import android.os.Bundle;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.bus.event.device.ArpMessageEvent;
import com.telbelia.sdk.mpos.bus.event.device.CardResult;
import com.telbelia.sdk.mpos.bus.event.device.ProgressMessage;
import com.telbelia.sdk.mpos.bus.event.device.TransactionDuplicateResponseRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayEFTCommunicationFinished;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionProgress;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.util.Log2;

import org.greenrobot.eventbus.Subscribe;

/**
 * Handles TransactionDuplicateReceipt response, EFT communication finish and XPayTransactionResponse to get the result transaction.
 */
public class DuplicateReceiptFragment extends MessageBusFragment {

    private XPayTransactionResponse transactionResponse;

    /**
     * The onFinish action code is kept in the arguments so it survives recreation and can be read
     * back when the result is delivered.
     */
    static DuplicateReceiptFragment newInstance(int onFinishAction) {
        DuplicateReceiptFragment fragment = new DuplicateReceiptFragment();
        Bundle args = new Bundle();
        args.putInt("onFinish", onFinishAction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerOnBus();
        // A null saved state means first creation; after a recreation the request is not posted a
        // second time.
        if (savedInstanceState == null) {
            Log2.verbose(tag,"Sending XPayTransactionDuplicateResponseRequest to the terminal");
            EventBusHelper.post(new TransactionDuplicateResponseRequest());
        }
    }


    @Subscribe
    public void onCommunicationFinished(XPayEFTCommunicationFinished event) {
        Log2.verbose(tag, "onCommunicationFinished. Stored XPayTransactionResponse is " + transactionResponse);
        // Unregistering first stops further bus events from reaching this fragment once it reports
        // completion. The activity is told the fragment finished before the result is delivered
        // under the onFinish code. If no XPayTransactionResponse arrived, that result is null.
        unregisterFromBus();
        BaseActivity activity = getBaseActivity();
        activity.onFragmentFinished(this);
        activity.deliverResult(getArguments().getInt("onFinish"), transactionResponse);
    }

    @Subscribe
    public void onNotificationTransactionRequestRefused(ArpMessageEvent arpEvent) {
        // The local response shadows the field. Passing it through onTransactionResponse stores
        // it, and the synthetic finished event then delivers it as if the terminal had ended
        // communication.
        XPayTransactionResponse transactionResponse = new XPayTransactionResponse(arpEvent.getMessage().getTransactionType());
        transactionResponse.transactionState = XPayTransactionState.DECLINED;
        onTransactionResponse(transactionResponse);
        onCommunicationFinished(new XPayEFTCommunicationFinished());
    }

    @Subscribe
    public void onReceiptEventRequest(CardResult receipt) {
        Log2.verbose(tag, "onReceiptEventRequest with Receipt " + receipt);
    }

    @Subscribe
    public void onTransactionProgressEvent(XPayTransactionProgress event) {
        Log2.verbose(tag, "onTransactionProgressEvent with XPayTransactionProgress " + event);
    }

    @Subscribe
    public void onTransactionResponse(XPayTransactionResponse event) {
        Log2.verbose(tag, "onTransactionResponse with XPayTransactionResponse " + event);
        this.transactionResponse = event;
    }

    @Subscribe
    public void onWnspTransactionShowMessage(ProgressMessage message) {
        Log2.verbose(tag, "onWnspTransactionShowMessage with message '" + message.text + "'");
    }
}
