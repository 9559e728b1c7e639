package com.telbelia.sdk.mpos.util.message;

import com.telbelia.sdk.mpos.model.arp.message.MessageType;

/**
 * Sorts frame types into those the phone relays to the payment gateway (the host protocol) and
 * those it handles itself.
 */
public class MessageTypeUtils {

    private static final MessageType[] FORWARDED_TYPES = {
            MessageType.CONNECT, MessageType.DISCONNECT, MessageType.MESSAGE, MessageType.RESPONSE,
            MessageType.ELECTRONIC_TICKET, MessageType.SYSTEM_REQUEST, MessageType.SYSTEM_RESPONSE,
            MessageType.DATABLOCK, MessageType.LOGDATA, MessageType.UPDATE_REQUEST, MessageType.UPDATE_RESPONSE,
            MessageType.SERVICE_REQUEST, MessageType.SERVICE_RESPONSE, MessageType.ARTEMA_COMMAND,
            MessageType.ARTEMA_COMMAND_RESP};

    public static boolean isForwardedType(byte type) {
        for (MessageType messageType : FORWARDED_TYPES) {
            if (messageType.getCode() == type) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAckOrNak(byte type) {
        return type == MessageType.ACK.getCode() || type == MessageType.NAK.getCode();
    }
}
