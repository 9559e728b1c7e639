/*
 * Installs a status listener on the shared MPT5 instance and fails with a plain Exception when no
 * instance exists.
 */
package com.pritavel.mpt5lib;

public class ListenerHelper {
    public static void checkConnected() throws Exception {
        if (MPT5.instance == null) {
            throw new Exception();
        }
    }

    public static void setStatusListener(StatusReader.StatusListener listener) throws Exception {
        checkConnected();
        MPT5.instance.statusReader.listener = listener;
    }
}
