/*
 * Asks the terminal to update itself and can pass Wi-Fi credentials along. The no-argument
 * constructor delegates with both values null, so its message adds no fields. Both constructors
 * end with the type UPDATE_TERMINAL.
 */
package com.telbelia.sdk.mpos.bus.event.device;

import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.TransactionRequestMessage;

/**
 * Request to update the terminal.
 * Wi-Fi SSID and password are only sent when a wifiSsid is given.
 *
 */
public class XPayTransactionUpdateTerminalRequest extends XPayTransactionRequest {

    private final String wifiSsid;
    private final String wifiPassword;

    public XPayTransactionUpdateTerminalRequest() {
        this(null, null);
    }

    public XPayTransactionUpdateTerminalRequest(String wifiSsid, String wifiPassword) {
        super(XPayTransactionType.UPDATE_TERMINAL);
        this.wifiSsid = wifiSsid;
        this.wifiPassword = wifiPassword;
    }

    @Override
    public TransactionRequestMessage buildMessage(TransactionRequestMessage.TransactionRequestBuilder messageBuilder) {
        // The test looks at the SSID alone, so a non-null SSID with a null password still hands
        // that null password to addNumericFid. The SSID goes in numeric field 83 and the password
        // in field 80, both under FidEnum.x.
        if (wifiSsid != null) {
            messageBuilder.addNumericFid(FidEnum.x, 83, wifiSsid);
            messageBuilder.addNumericFid(FidEnum.x, 80, wifiPassword);
        }
        return messageBuilder.build();
    }

    @Override
    public String toString() {
        return "XPayTransactionUpdateTerminalRequest{" +
                "wifiSSID='" + wifiSsid + '\'' +
                ", wifiPassword='" + wifiPassword + '\'' +
                '}';
    }
}
