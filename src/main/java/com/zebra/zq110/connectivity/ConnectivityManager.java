/*
 * Chooses a transport for the printer and forwards outgoing bytes to it. connectBluetooth()
 * creates a BluetoothService on demand and starts a connection only when that service reports
 * state 0, recording CONNECT_BLUETOOTH in connectionType. write() and disconnect() then act on
 * whichever service connectionType names. disconnect() stops that service, drops the reference so
 * the next connect builds a fresh one, and resets connectionType, so a later write() is discarded.
 */
package com.zebra.zq110.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zebra.zq110.Config;
import com.zebra.zq110.printer.PrinterHandler;
import com.zebra.zq110.util.ByteUtil;

import java.util.Locale;
import java.util.Set;

public final class ConnectivityManager {

    private static final String tag = "ConnectivityManager";

    private static final boolean DEBUG = Config.DEBUG;

    private enum Connectivity {
        CONNECT_NONE,
        CONNECT_BLUETOOTH,
        CONNECT_NETWORK,
        CONNECT_USB
    }
    
    private Context context;
    
    private Handler handler;
    
    private BluetoothAdapter bluetoothAdapter = null;
    
    private BluetoothService bluetoothService = null;
    
    private NullConnection networkService = null;
    
    private DefaultConnection usbService = null;

    /**
     * With CONNECT_NONE no switch case matches, so write() sends nothing and disconnect() stops
     * nothing.
     */
    private Connectivity connectionType;
    
    private String connectedAddress;

    /**
     * Printer connection and IO
     * 
     * @param context
     *            application context
     * @param handler
     *            handler receiving connection messages
     */
    public ConnectivityManager(final Context context, final PrinterHandler handler) {
        this.context = context;
        this.handler = handler;
        connectionType = Connectivity.CONNECT_NONE;
    }

    /**
     * With no address, each bonded device whose address starts with one of three listed prefixes
     * is passed to connect(); since each connect() cancels the previous attempt, only the last
     * match iterated stays in progress, and with no match nothing happens and no message is
     * posted.
     */
    private void connectBluetoothDevice(final String address, final boolean secure) {
        if (address == null) {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            if (bondedDevices.size() > 0) {
                for (BluetoothDevice device : bondedDevices) {
                    String deviceAddress = device.getAddress();
                    if (deviceAddress.startsWith("00:06") ||
                            deviceAddress.startsWith("00:19") ||
                            deviceAddress.startsWith("74:F0")) {
                        bluetoothService.connect(device, secure);
                    }
                }
            }
        } else {
            // getRemoteDevice rejects addresses with lowercase hex digits, so the address is
            // upper-cased first; an address that is still malformed makes it throw
            // IllegalArgumentException.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address.toUpperCase(Locale.getDefault()));
            bluetoothService.connect(device, secure);
        }
    }

    public void disconnect() {
        switch (connectionType) {
            case CONNECT_BLUETOOTH:
                if (bluetoothService != null) {
                    bluetoothService.stop();
                    bluetoothService = null;
                }
                break;
            case CONNECT_NETWORK:
                if (networkService != null) {
                    networkService.stop();
                    networkService = null;
                }
                break;
            case CONNECT_USB:
                if (usbService != null) {
                    usbService.stop();
                    usbService = null;
                }
                break;
        }
        connectionType = Connectivity.CONNECT_NONE;
        connectedAddress = null;

        if (DEBUG) {
            Log.d(tag, "-- DISCONNECT --");
        }
    }

    /**
     * The adapter is fetched again on each call. With no adapter, message 5 with a "toast" text is
     * posted, and with Bluetooth switched off the call does nothing and posts nothing. The secure
     * flag is true only below HONEYCOMB, so newer platforms use the reflective insecure socket on
     * channel 1.
     */
    public void connectBluetooth(final String address) {
        if (DEBUG) {
            Log.d(tag, "++ CONNECT (BLUETOOTH) ++");
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            Message msg = handler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("toast", "Bluetooth is not available");
            msg.setData(bundle);
            handler.sendMessage(msg);
            return;
        }

        if (bluetoothAdapter.isEnabled()) {
            if (bluetoothService == null) {
                bluetoothService = new BluetoothService(handler);
            }

            // In any state other than 0 the request is ignored and connectionType is left
            // unchanged.
            if (bluetoothService != null && bluetoothService.getState() == 0) {
                connectionType = Connectivity.CONNECT_BLUETOOTH;
                connectBluetoothDevice(address, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
            }
        }
    }

    public void write(final byte[] buffer) {
        if (DEBUG) {
            Log.d(tag, "[" + buffer.length + "] write(");

            final String hexData = ByteUtil.toHexString(buffer);

            // Log in chunks of 4096 characters
            int pos = 0;
            // Example: a 5000-character hex string is logged as characters 0 to 4096 and 4096 to
            // 5000, which keeps each entry under logcat's per-entry size limit.
            while (pos < hexData.length()) {
                int endPos = (pos + 0x1000);
                if (endPos >= hexData.length()) {
                    endPos = hexData.length();
                }

                Log.d(tag, hexData.substring(pos, endPos));
                pos = endPos;
            }

            Log.d(tag, ")");
        }
        
        // A null buffer, or a connectionType of CONNECT_NONE, sends nothing and reports nothing
        // back to the caller.
        if (buffer != null) {
            switch (connectionType) {
                case CONNECT_BLUETOOTH:
                    bluetoothService.write(buffer);
                    break;
                case CONNECT_NETWORK:
                    networkService.write(buffer);
                    break;
                case CONNECT_USB:
                    usbService.write(buffer);
                    break;
             }
        }
    }
}
