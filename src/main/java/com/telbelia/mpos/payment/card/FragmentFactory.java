/*
 * Holds two button ids and a request code given at construction and passes them into each fragment
 * it builds, so callers supply only the per-screen data: the state layout model, the amount text
 * and, for signing, a transaction id. The confirmation and signature-confirmation fragments get
 * the yes and no ids, while the sign fragment gets only the request code. It also wraps a
 * confirmation type and state into an XPayConfirmationResponse posted on the event bus.
 */
package com.telbelia.mpos.payment.card;

import android.graphics.Bitmap;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.payment.common.StateLayoutModel;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationState;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationType;

/**
 * Factory for creating various UI fragments related to the Card payment process
 */
class FragmentFactory {
    private final int yesId;
    private final int noId;
    private final int okRequestCode;

    FragmentFactory(int yesId, int noId, int okRequestCode) {
        this.yesId = yesId;
        this.noId = noId;
        this.okRequestCode = okRequestCode;
    }

    ConfirmSignatureFragment createSignatureFragment(Bitmap bitmap, StateLayoutModel model, CharSequence amountText) {
        return ConfirmSignatureFragment.newInstance(bitmap, model, amountText, yesId, noId);
    }

    ConfirmationCardFragment createConfirmationFragment(XPayConfirmationRequest xPayConfirmationRequest, StateLayoutModel model, CharSequence amountText) {
        // Only the request's text field is forwarded; no other part of the request is read here.
        return ConfirmationCardFragment.newInstance(xPayConfirmationRequest.text, model, amountText, yesId, noId);
    }

    SignFragment createSignFragment(StateLayoutModel model, CharSequence amountText, CharSequence transactionId) {
        return SignFragment.newInstance(model, amountText, transactionId, okRequestCode);
    }

    /**
     * The response is handed to EventBusHelper.post, not returned to the caller.
     */
    void postConfirmation(XPayConfirmationType type, XPayConfirmationState state) {
        EventBusHelper.post(new XPayConfirmationResponse(type, state));
    }
}
