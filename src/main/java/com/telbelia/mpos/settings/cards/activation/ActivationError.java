/*
 * Carries a failed task, its device and user-facing messages as an event; the int constructor
 * turns string resource ids into text through the application context, keeping their order.
 */
package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothDevice;

import com.telbelia.mpos.app.SmartPosApp;

// Event posted when an activation task is not successful.
class ActivationError {

    public final BluetoothDevice device; // activating device
    public final ActivationTask task; // task which left this error
    public final String[] messages;

    public ActivationError(ActivationTask task, BluetoothDevice device, int... resIds) {
        this(task, device, resolveMessages(resIds));
    }

    public ActivationError(ActivationTask task, BluetoothDevice device, String... messages) {
        this.device = device;
        this.task = task;
        this.messages = messages;
    }

    /**
     * Resolves each id in order, so ids {a, b} yield two strings in the same order; an empty array
     * yields an empty message array.
     */
    private static String[] resolveMessages(int[] resIds) {
        String[] messages = new String[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            int id = resIds[i];
            messages[i] = SmartPosApp.getContext().getString(id);
        }
        return messages;
    }

}
