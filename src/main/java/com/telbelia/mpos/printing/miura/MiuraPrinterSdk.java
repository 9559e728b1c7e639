/*
 * Each method except connect forwards straight to the vendor device object. connect goes through
 * the connector instead, passing the device, the address, a listener that ignores every callback,
 * and null.
 */
package com.telbelia.mpos.printing.miura;

import android.util.Log;

import com.telbelia.sdk.mpos.util.Log2;
import com.dallemex.miuralibrary.MiuraConnector;
import com.dallemex.miuralibrary.MiuraDevice;
import com.dallemex.miuralibrary.MiuraListener;
import com.dallemex.miuralibrary.enums.BatteryData;
import com.dallemex.miuralibrary.enums.DeviceStatus;
import com.dallemex.miuralibrary.enums.M012Printer;
import com.dallemex.miuralibrary.tlv.CardData;

/**
 * Wraps the vendor printer and manager objects behind one lazily created shared instance, used by
 * MiuraPrinter to check, connect and disconnect the device.
 */
public class MiuraPrinterSdk {

    private final static String logTag = Log2.shortTagOf(MiuraPrinterSdk.class);

    /**
     * Created on the first getInstance call and kept while the class stays loaded, so every caller
     * shares the same device and connector.
     */
    private static MiuraPrinterSdk instance;

    private MiuraDevice printer;
    private MiuraConnector manager;

    private MiuraPrinterSdk() {
        // In a freshly built instance both fields are still null, so each vendor singleton is
        // fetched exactly once per wrapper.
        if (printer == null) {
            printer = MiuraDevice.getInstance();
        }

        if (manager == null) {
            manager = MiuraConnector.getInstance();
        }

        // Logs the connector at debug level through the platform log rather than Log2.
        Log.d(logTag, manager.toString());
    }

    public static MiuraPrinterSdk getInstance() {
        if (instance == null) {
            instance = new MiuraPrinterSdk();
        }
        return instance;
    }

    public void connect(String address) {

        // Every callback is empty, so nothing from this connect request reaches the caller.
        manager.connect(printer, address, new MiuraListener() {
            @Override
            public void onReady() {

            }

            @Override
            public void onProgress(int i) {

            }

            @Override
            public void onBatteryChanged(BatteryData batteryData) {

            }

            @Override
            public void onDeviceStatus(DeviceStatus deviceStatus, String s) {

            }

            @Override
            public void onPrinterStatus(M012Printer m012Printer) {

            }

            @Override
            public void onCardData(CardData tlvData) {

            }

            @Override
            public void onMessage(String s) {

            }

            @Override
            public void onStateChanged(boolean b) {

            }

            @Override
            public void onDisconnected() {

            }
        }, null);

    }

    public void setEnabled(boolean b) {
        // MiuraPrinter calls this with false straight after connect.
        printer.setEnabled(b);
    }

    public void disconnect() {
        printer.disconnect();
    }

    public int getStatus() {
        // The raw device status. MiuraPrinter connects only when it is 0 and treats 0 as not
        // connected in isReady.
        return printer.getStatus();
    }
}
