package com.telbelia.mpos.settings.cards.activation;

import android.net.NetworkInfo;

import com.telbelia.mpos.model.transaction.Transaction;

// Event posted when an activation task finishes successfully.
class ActivationSuccess {

    public final ActivationTask task;
    public Transaction transaction; // in case of Connection Test
    /**
     * Both fields stay null unless the task's onResultReady fills them. The controller keeps only
     * non-null values.
     */
    public NetworkInfo networkInfo;

    public ActivationSuccess(
            ActivationTask task) {
        this.task = task;
    }
}
