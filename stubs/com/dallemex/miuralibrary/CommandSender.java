// Stand-in for the card reader vendor library (not served by a registry): writes command frames to the device link.
package com.dallemex.miuralibrary;

import java.io.IOException;
import java.io.OutputStream;

public class CommandSender {

    private static CommandSender instance;

    private OutputStream out;

    public static synchronized CommandSender getInstance() {
        if (instance == null) {
            instance = new CommandSender();
        }
        return instance;
    }

    public synchronized void setOutput(OutputStream out) {
        this.out = out;
    }

    // Returns false when no device is linked or the write fails.
    public synchronized boolean send(byte[] frame) {
        if (out == null) {
            return false;
        }
        try {
            out.write(frame);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
