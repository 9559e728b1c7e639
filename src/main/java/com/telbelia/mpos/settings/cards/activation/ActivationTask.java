package com.telbelia.mpos.settings.cards.activation;

import java.io.Closeable;

/**
 * API to implement group of tasks required in one activation flow step.
 */
interface ActivationTask extends Closeable {

    /**
     * Must eventually post either an ActivationSuccess or this task's ActivationError, because the
     * controller advances only on those events.
     */
    void start();

    void abort();

    boolean isSuccessful(); // true = a successful result of this task means the whole activation (or revert) is done

    /**
     * true: the first error in an activation is tolerated once, and a success drops the
     * bluetooth-restart tasks.
     */
    boolean isBluetoothRestartable();

    String getErrorMessage(); // describes the failure; used after the task finished with error

    ActivationError getError(); // an error while executing this task

    String getDescription(); // returns a description of the performed activation task

}
