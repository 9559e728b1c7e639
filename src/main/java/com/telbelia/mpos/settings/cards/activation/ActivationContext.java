package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothDevice;
import android.net.NetworkInfo;

import com.telbelia.mpos.model.transaction.Transaction;

/**
 * Final success event, posted when the task queue empties. device is null for the revert scenario
 * that has no device activated yet.
 */
class ActivationContext {

    final ActivationController controller;

    final BluetoothDevice device; // device of the activation
    final boolean restart; // true when the host connection test finished successfully
    final Transaction transaction; // information for logging task
    final NetworkInfo networkInfo; // what is the Internet connection for this device

    ActivationContext(
            ActivationController controller, BluetoothDevice device,
            boolean restart, Transaction transaction, NetworkInfo networkInfo) {
        this.controller = controller;
        this.device = device;
        this.restart = restart;
        this.transaction = transaction;
        this.networkInfo = networkInfo;
    }

}
