/*
 * Operations one terminal request exposes to the service: its original request, an empty fallback
 * response, its outgoing message, and running it.
 */
package com.telbelia.sdk.mpos.service;

import com.telbelia.sdk.mpos.bus.event.device.ResultTransactionRequest;
import com.telbelia.sdk.mpos.bus.event.device.TransactionResponse;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

interface TransactionCommand {
    ResultTransactionRequest getRequest();

    TransactionResponse createResponse();

    TransactionRequestMessage createMessage();

    void execute();
}
