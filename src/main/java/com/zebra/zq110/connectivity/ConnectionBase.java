package com.zebra.zq110.connectivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zebra.zq110.Config;

/**
 * Shared state and thread handling for a printer link. write() needs state 2, and stop() always
 * leaves state 0.
 */
public abstract class ConnectionBase {
    private static final String TAG = ConnectionBase.class.getSimpleName();
    protected static final boolean DEBUG = Config.DEBUG;

    protected final Handler handler;
    protected int state = 0;

    protected ConnectThread connectThread;
    protected ConnectedThread connectedThread;

    ConnectionBase(final Handler handler) {
        this.handler = handler;
    }

    protected abstract class ConnectThread extends Thread {
        abstract void cancel();
    }

    protected abstract class ConnectedThread extends Thread {
        abstract void cancel();

        abstract void write(byte[] buffer);
    }

    /**
     * Posts what 1 with the new state as arg1, but only on a real change. Repeating the current
     * state sends nothing, so a second stop() is silent.
     */
    protected synchronized void setState(final int state) {
        if (DEBUG) Log.d(TAG, "setState() " + this.state + " -> " + state);
        if (this.state != state) {
            this.state = state;
            // notify the handler of the state change
            handler.obtainMessage(1, state, -1).sendToTarget();
        }
    }

    /**
     * Takes the thread reference under the lock and writes outside it, so a slow write cannot hold
     * up stop() or getState(). Data is dropped unless state is 2.
     */
    void write(byte[] out) {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (state != 2) return;
            r = connectedThread;
        }
        // Perform the write unsynchronized
        r.write(out);
    }

    synchronized int getState() {
    	return state;
    }

    synchronized void stop() {
        if (DEBUG) Log.d(TAG, "stop");
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        setState(0);
    }

    /**
     * The toast is queued before stop(), so the handler gets it ahead of the state-0 message. An
     * attempt already replaced or cancelled reports nothing, so it cannot stop a newer one.
     */
    protected synchronized void connectionFailed() {
        if (Thread.currentThread() != connectThread) return;
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Unable to connect device");
        msg.setData(bundle);
        handler.sendMessage(msg);
        stop();
    }

    /**
     * Like connectionFailed, this reports only for the current connected thread.
     */
    protected synchronized void connectionLost() {
        if (Thread.currentThread() != connectedThread) return;
        Message msg = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", "Device connection was lost");
        msg.setData(bundle);
        handler.sendMessage(msg);
        stop();
    }
}
