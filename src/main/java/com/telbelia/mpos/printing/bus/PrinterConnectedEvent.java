package com.telbelia.mpos.printing.bus;

/**
 * Sent when printer is connected
 */
public class PrinterConnectedEvent {
}
