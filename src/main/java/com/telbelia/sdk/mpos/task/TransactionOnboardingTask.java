/*
 * Fills an OnboardingResponse from an onboarding reply. handleField delegates to the base handler.
 * parseField keeps only fid + with sub-fid J and stores its value as the JSON text; any other fid
 * is logged as unknown.
 */
package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.event.device.OnboardingResponse;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.util.Log2;
import com.telbelia.sdk.mpos.util.arp.ArpFid;

class TransactionOnboardingTask extends BaseTaskHandler {

    private static final String logTag = Log2.shortTagOf(TransactionOnboardingTask.class);

    private void applyOnboardingField(ArpFid fid, OnboardingResponse result) {
        // Other sub-fids of + are skipped without a log entry, and a repeated J overwrites the
        // earlier JSON.
        if (fid.subFid == FidEnum.J.getCode()) {
            result.json = fid.value;
        }
    }

    @Override
    public TransactionResponse createResult(XPayTransactionType transactionType) {
        return createOnboardingResult(transactionType);
    }

    @Override
    public void processEmptyResponse(TransactionResponse result, XPayTransactionType transactionType, boolean success, boolean npTransaction) {
        processEmptyResponse((OnboardingResponse) result, transactionType, success, npTransaction);
    }

    public void processEmptyResponse(OnboardingResponse result,
                                     XPayTransactionType transactionType,
                                     boolean success,
                                     boolean npTransaction) {
        // Leaves the response as it was created, with json unset.
        Log2.verbose(logTag,
                     "Processing TransactionOnboardingResponse with no input data. Empty unsuccessful result " +
                     "will be send.");
    }

    @Override
    public void handleField(ArpMessage message, TransactionResponse result) {
        // noinspection CastToConcreteClass
        onOnboardingResponse(message, (OnboardingResponse) result);
    }

    public void onOnboardingResponse(ArpMessage message, OnboardingResponse response) {
        super.handleField(message, response);
    }

    @Override
    void parseField(ArpFid fid, TransactionResponse response) {
        handleOnboardingField(fid, (OnboardingResponse) response);
    }

    void handleOnboardingField(ArpFid fid, OnboardingResponse response) {
        if (fid.fid == '+') {
            applyOnboardingField(fid, response);
        } else {
            Log2.warn(logTag, "Unknown fid '" + fid.encode() + "' found in TransactionResponse");
        }
    }

    public OnboardingResponse createOnboardingResult(XPayTransactionType transactionType) {
        // Unlike the terminal information task, this response keeps the transaction type it was
        // made for.
        return new OnboardingResponse(transactionType);
    }

}
