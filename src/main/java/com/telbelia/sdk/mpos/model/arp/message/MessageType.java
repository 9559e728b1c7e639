/*
 * Message types, each with an integer code; ArpMessage.dump prints that code in hex after the type
 * name.
 */
package com.telbelia.sdk.mpos.model.arp.message;

/**
 * Defines the ARP message types.
 */
public enum MessageType {

    /**
     * ACK, NAK and SYN use the ASCII control characters of the same names, while the rest use a
     * printable letter widened to int.
     */
    ACK(0x06),
    NAK(0x15),
    SYN(0x16),

    CONNECT('C'),
    DISCONNECT('D'),
    MESSAGE('M'),
    RESPONSE('R'),
    ELECTRONIC_TICKET('T'),
    SYSTEM_REQUEST('S'),
    SYSTEM_RESPONSE('V'),
    DATABLOCK('B'),
    LOGDATA('L'),

    TRANSACTION_REQ('t'),
    TRANSACTION_RES('c'),
    EVENT_REQ('e'),
    EVENT_RES('h'),
    KEEP_ALIVE('A'),
    PUSH('p'),

    ARTEMA_COMMAND('a'),
    ARTEMA_COMMAND_RESP('r'),

    UPDATE_REQUEST('W'),
    UPDATE_RESPONSE('X'),
    SERVICE_REQUEST('E'),
    SERVICE_RESPONSE('G');

    private int code;

    MessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
