/*
 * Event carrying one failed activation step: the controller that produced it, the terminal and the
 * failure messages that DeviceActivator collects and later shows.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothDevice;

class ActivationFailResult {

    public ActivationController process;
    public final BluetoothDevice device;
    public final String[] messages;


    public ActivationFailResult(ActivationController process, BluetoothDevice device, String... messages) {
        this.process = process;
        this.device = device;
        this.messages = messages;
    }

}
