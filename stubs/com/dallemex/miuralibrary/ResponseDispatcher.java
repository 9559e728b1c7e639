// Stand-in for the card reader vendor library (not served by a registry): hands each reply frame to the handler of the oldest command still waiting, on the main thread.
package com.dallemex.miuralibrary;

import android.os.Handler;
import android.os.Looper;

import com.dallemex.miuralibrary.tlv.TlvResponse;

import java.util.LinkedList;

public class ResponseDispatcher {

    private static ResponseDispatcher instance;

    private final LinkedList<ResponseHandler> waiting = new LinkedList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MiuraListener listener;

    public static synchronized ResponseDispatcher getInstance() {
        if (instance == null) {
            instance = new ResponseDispatcher();
        }
        return instance;
    }

    public synchronized void setListener(MiuraListener listener) {
        this.listener = listener;
    }

    public synchronized MiuraListener getListener() {
        return listener;
    }

    public synchronized void register(MiuraListener listener, ResponseHandler handler) {
        if (listener != null) {
            this.listener = listener;
        }
        waiting.add(handler);
    }

    // Frames with a pending status are progress only; the final frame of a command completes it.
    public void dispatch(byte[] frames) {
        for (byte[] frame : TlvResponse.splitTlvs(frames)) {
            final TlvResponse response = TlvResponse.parse(frame);
            if (response.isPending()) {
                continue;
            }
            final ResponseHandler handler;
            synchronized (this) {
                handler = waiting.poll();
            }
            if (handler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onResponse(response);
                    }
                });
            }
        }
    }

    // Commands still waiting when the link drops get no reply.
    public synchronized void clear() {
        waiting.clear();
    }
}
