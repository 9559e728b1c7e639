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
    private final int width;
    private final int height;
    private final int signLayout;

    FragmentFactory(int width, int height, int signLayout) {
        this.width = width;
        this.height = height;
        this.signLayout = signLayout;
    }

    ConfirmSignatureFragment createSignatureFragment(Bitmap bitmap, StateLayoutModel model, CharSequence deviceName) {
        return ConfirmSignatureFragment.newInstance(bitmap, model, deviceName, width, height);
    }

    /**
     * Only the request's text reaches the fragment. Its other fields are dropped.
     */
    ConfirmationCardFragment createConfirmationFragment(XPayConfirmationRequest xPayConfirmationRequest, StateLayoutModel model, CharSequence deviceName) {
        return ConfirmationCardFragment.newInstance(xPayConfirmationRequest.text, model, deviceName, width, height);
    }

    SignFragment createSignFragment(StateLayoutModel model, CharSequence deviceName, CharSequence message) {
        return SignFragment.newInstance(model, deviceName, message, signLayout);
    }

    /**
     * The response is handed to EventBusHelper.register, not returned to the caller.
     */
    void postConfirmation(XPayConfirmationType type, XPayConfirmationState state) {
        EventBusHelper.post(new XPayConfirmationResponse(type, state));
    }
}
