package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.bus.event.device.MnoTopupResponse;
import com.telbelia.sdk.mpos.bus.event.device.OnboardingResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionTerminalInfoResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionVASResponse;

/**
 * Every call creates a new handler; nothing is cached or shared.
 */
public class TaskFactory {

    /** @return the handler for transaction responses */
    public static TaskCallbacks<XPayTransactionResponse> createPaymentResponseHandler() {
        // BaseTaskHandler.sendAbortRequest uses this handler to fill its ABORT_REQUEST result.
        return new PaymentResponseHandler();
    }

    /** @return the handler for terminal information responses */
    public static TaskCallbacks<XPayTransactionTerminalInfoResponse> createTerminalInfoHandler() {
        return new TerminalInformationTask();
    }

    /** @return the handler for top-up responses */
    public static TaskCallbacks<MnoTopupResponse> createTopupHandler() {
        return new TopupResponseHandler();
    }

    /** @return the handler for onboarding responses */
    public static TaskCallbacks<OnboardingResponse> createOnboardingHandler() {
        return new TransactionOnboardingTask();
    }

    /** @return the handler for value added service responses */
    public static TaskCallbacks<XPayTransactionVASResponse> createVasHandler() {
        return new ValueAddedServiceResponseHandler();
    }

}
