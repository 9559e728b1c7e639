/*
 * Success-or-failure callback that MiuraManager uses to report spool-print outcomes.
 */
package com.dallemex.miuralibrary.api.callback;

public interface ResultCallback {
    void onSuccess();

    void onFailure();
}
