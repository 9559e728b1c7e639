/*
 * An ONBOARDING request that writes an amount, a transaction id, a consent text and a JSON string
 * into the request message. createTask supplies the onboarding handler from TaskFactory, whose
 * results are typed as OnboardingResponse. The transaction type is fixed by the protected
 * constructor, and the public constructor chains to it.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;

import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;
import com.telbelia.sdk.mpos.task.TaskCallbacks;
import com.telbelia.sdk.mpos.task.TaskFactory;

import java.math.BigDecimal;

public class OnboardingRequest extends ResultTransactionRequest<OnboardingResponse> {

    private String consentText;
    private BigDecimal amount;
    private String json;
    private String transactionId;

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder builder) {
        builder.withAmount(amount);
        // The transaction id is sent in the note-text field, not in a field of its own.
        builder.withNoteText(transactionId);
        // The consent text and the JSON go into two numeric PLUS fids, numbered 84 and 74.
        builder.addNumericFid(FidEnum.PLUS, 84, consentText);
        builder.addNumericFid(FidEnum.PLUS, 74, json);

        return builder.build();
    }

    @Override
    public TaskCallbacks<OnboardingResponse> createTask() {
        return TaskFactory.createOnboardingHandler();
    }

    @Override
    public String toString() {
        return "XPayTransactionOnboardingRequest{" +
                "consentText='" + consentText + '\'' +
                ", amount=" + amount +
                ", json='" + json + '\'' +
                ", transactionId='" + transactionId + '\'' +
                '}';
    }

    protected OnboardingRequest() {
        super(XPayTransactionType.ONBOARDING);
    }

    public OnboardingRequest(String consentText, BigDecimal amount, String json, String transactionId) {
        // Calling this() first sets the ONBOARDING type before the four fields are stored.
        this();
        this.consentText = consentText;
        this.amount = amount;
        this.json = json;
        this.transactionId = transactionId;
    }
}
