// Stand-in for the card reader vendor library (not served by a registry): opens the device link to a Bluetooth address.
package com.dallemex.miuralibrary;

public class MiuraConnector {

    private static MiuraConnector instance;

    public static synchronized MiuraConnector getInstance() {
        if (instance == null) {
            instance = new MiuraConnector();
        }
        return instance;
    }

    // options is reserved for link settings; none are needed over Bluetooth.
    public void connect(MiuraDevice device, String address, MiuraListener listener, Object options) {
        device.open(address, listener);
    }
}
