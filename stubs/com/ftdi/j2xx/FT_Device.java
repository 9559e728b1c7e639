// Stand-in for the FTDI D2XX USB driver's device (not served by a registry). D2xxManager never
// opens one on this host; a device made here stays closed.
package com.ftdi.j2xx;

public class FT_Device {

    private boolean open;

    public boolean isOpen() {
        return open;
    }

    public boolean setBitMode(byte mask, byte mode) {
        return open;
    }

    public boolean setBaudRate(int baudRate) {
        return open;
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return open;
    }

    public int write(byte[] data, int length) {
        return open ? length : -1;
    }

    public int getQueueStatus() {
        return 0;
    }

    public int read(byte[] data, int length) {
        return 0;
    }

    public void close() {
        open = false;
    }
}
