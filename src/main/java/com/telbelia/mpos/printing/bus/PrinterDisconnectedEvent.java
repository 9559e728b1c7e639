package com.telbelia.mpos.printing.bus;

/**
 * Sent when printer is disconnected
 */
public class PrinterDisconnectedEvent {
}
