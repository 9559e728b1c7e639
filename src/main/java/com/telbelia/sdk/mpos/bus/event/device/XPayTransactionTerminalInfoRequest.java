/*
 * Asks the terminal for its information, optionally with the list of Wi-Fi networks. It extends
 * ResultTransactionRequest directly rather than XPayTransactionRequest because its reply is an
 * XPayTransactionTerminalInfoResponse, handled by the terminal info task from TaskFactory.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;
import com.telbelia.sdk.mpos.task.TaskCallbacks;
import com.telbelia.sdk.mpos.task.TaskFactory;

public final class XPayTransactionTerminalInfoRequest extends ResultTransactionRequest<XPayTransactionTerminalInfoResponse> {

    private final boolean wifiListRequested;

    public XPayTransactionTerminalInfoRequest(boolean wifiListRequested) {
        super(XPayTransactionType.CHECK_TERMINAL_INFORMATION);
        this.wifiListRequested = wifiListRequested;
    }

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder messageBuilder) {
        // The list is requested through numeric field 87 under FidEnum.x with the value "1". When
        // the list is not requested, nothing is added to the builder.
        if (wifiListRequested) {
            messageBuilder.addNumericFid(FidEnum.x, 87, "1");
        }
        return messageBuilder.build();
    }

    @Override
    public TaskCallbacks<XPayTransactionTerminalInfoResponse> createTask() {
        return TaskFactory.createTerminalInfoHandler();
    }

    @Override
    public String toString() {
        return "XPayTransactionTerminalInfoRequest{" +
                "getWifiList=" + wifiListRequested + '}';
    }
}
