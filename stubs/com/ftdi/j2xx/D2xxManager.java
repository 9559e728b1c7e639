// Stand-in for the FTDI D2XX USB driver (not served by a registry). No USB serial adapter is
// attached to this host, so the device list is always empty.
package com.ftdi.j2xx;

import android.content.Context;

public class D2xxManager {

    public static class D2xxException extends Exception {
        public D2xxException(String message) {
            super(message);
        }
    }

    public static class DriverParameters {
    }

    public static class FtDeviceInfoListNode {
    }

    private static D2xxManager instance;

    private D2xxManager() {
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    public int createDeviceInfoList(Context context) {
        return 0;
    }

    public int getDeviceInfoList(int count, FtDeviceInfoListNode[] list) {
        return 0;
    }

    public FT_Device openByIndex(Context context, int index, DriverParameters parameters) throws D2xxException {
        throw new D2xxException("No FTDI device at index " + index);
    }
}
