/*
 * Application-facing entry point for printing. A lazily created singleton holds the device type
 * and the listener. setDeviceType decides whether commands use the RPI interface (POS) or MPI
 * (PED, the default). setListener stores the listener and also hands it to PrinterSpool. Each
 * print call wraps the ResultCallback in a ResponseHandler that maps TlvResponse.isSuccess to
 * onSuccess or onFailure. Set the listener before printing, since each request registers the
 * stored one, which is null until set.
 */
package com.dallemex.miuralibrary.api.executor;

import com.dallemex.miuralibrary.api.callback.ResultCallback;
import com.dallemex.miuralibrary.ResponseHandler;
import com.dallemex.miuralibrary.enums.InterfaceType;
import com.dallemex.miuralibrary.MiuraListener;
import com.dallemex.miuralibrary.PrinterSpool;
import com.dallemex.miuralibrary.tlv.TlvResponse;

import java.io.UnsupportedEncodingException;

public class MiuraManager {

    private static MiuraManager instance;

    private DeviceType deviceType = DeviceType.PED;

    private MiuraListener listener;
    private static String TAG = "MiuraManager";

    private MiuraManager() {
    }

    public static MiuraManager getInstance() {
        if (instance == null) {
            instance = new MiuraManager();
        }

        return instance;
    }

    private MiuraListener getListener() {
        return listener;
    }

    /**
     * Any device type other than POS, including the PED default, resolves to MPI.
     */
    private InterfaceType getInterfaceType() {
        switch (deviceType) {
            case POS:
                return InterfaceType.RPI;
            case PED:
            default:
                return InterfaceType.MPI;
        }
    }

    public void spoolPrint(final ResultCallback callback) {
        try {
            PrinterSpool.spoolPrint(getInterfaceType(), getListener(), new ResponseHandler() {
                @Override
                public void onResponse(TlvResponse r) {
                    if (r.isSuccess()) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            // The failure still reaches the callback, so the caller hears back even though the
            // command was never sent.
            e.printStackTrace();
            callback.onFailure();
        }
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setListener(MiuraListener listener) {
        this.listener = listener;
        PrinterSpool.setListener(listener);
    }

    public void spoolPrintText(String text, final ResultCallback callback) {
        try {
            PrinterSpool.spoolPrintText(getInterfaceType(), text, getListener(), new ResponseHandler() {
                @Override
                public void onResponse(TlvResponse r) {
                    if (r.isSuccess()) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            callback.onFailure();
        }
    }

    public enum DeviceType {
        PED, POS
    }
}
