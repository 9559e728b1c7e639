// Stand-in for the printer vendor's link to the printer (the vendor library is not served by a
// registry): owns the handler and the Bluetooth connection, and sends the request whose reply each
// handler state reads.
package com.zebra.zq110.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zebra.zq110.connectivity.ConnectivityManager;
import com.zebra.zq110.util.PrinterCommands;

public class PrinterConnection {

    private final PrinterHandler handler;
    private final ConnectivityManager connectivity;
    private String address;
    private int codePage = 47;

    public PrinterConnection(Context context, Handler replyHandler, Looper looper) {
        handler = looper == null
                ? new PrinterHandler(this, context, replyHandler)
                : new PrinterHandler(this, context, replyHandler, looper);
        connectivity = new ConnectivityManager(context, handler);
    }

    public Object getState() {
        return address;
    }

    public void connect(String address) {
        this.address = address;
        handler.reset();
        connectivity.connectBluetooth(address);
    }

    public void disconnect() {
        connectivity.disconnect();
    }

    public void send(int state, int arg) {
        handler.setState(state);
        switch (state) {
            case 3:
                send(PrinterCommands.STATUS_OFFLINE, false);
                break;
            case 4:
                send(PrinterCommands.STATUS_PAPER, false);
                break;
            default:
                break;
        }
    }

    /**
     * With getResponse the maker query follows the data, so its answer tells that the printer has
     * worked through everything sent before it.
     */
    public void send(byte[] data, boolean getResponse) {
        connectivity.write(data);
        if (getResponse) {
            handler.setState(1);
            connectivity.write(PrinterCommands.IDENTIFY_MAKER);
        }
    }

    public void send(int state, byte[] command) {
        handler.setState(state);
        connectivity.write(command);
    }

    // The identify answer is '_' model name NUL; this library drives the ZQ110.
    public boolean isSupported(String printerId) {
        return printerId.replace("\0", "").contains("ZQ110");
    }

    public void reset() {
        connectivity.disconnect();
    }

    public int getCodePage() {
        return codePage;
    }

    public void setCodePage(int codePage) {
        this.codePage = codePage;
    }
}
