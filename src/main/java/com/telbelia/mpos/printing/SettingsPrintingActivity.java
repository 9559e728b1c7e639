/*
 * Hosts the printing settings fragment and forwards Bluetooth broadcasts to it while the activity
 * is started. onStart registers a receiver for adapter on/off changes and bond changes, and onStop
 * unregisters it. The receiver calls the fragment kept by resolveFragment.
 */
package com.telbelia.mpos.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telbelia.mpos.ui.activity.BaseActivity;

public class SettingsPrintingActivity extends BaseActivity {

    private SettingsPrintingFragment presenter;
    private BluetoothStateReceiver bluetoothReceiver;

    @Override
    protected Object resolveFragment(Object existingFragment) {
        // Reuses an existing SettingsPrintingFragment when one is given, and keeps it in presenter
        // for the receiver.
        presenter = existingFragment instanceof SettingsPrintingFragment ? (SettingsPrintingFragment) existingFragment
                : new SettingsPrintingFragment();
        return presenter;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // One receiver instance is kept and registered again on each start.
        if (bluetoothReceiver == null) {
            bluetoothReceiver = new BluetoothStateReceiver();
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        registerReceiver(bluetoothReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored.
            unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {

        private int bluetoothState = Integer.MIN_VALUE;

        private int previousBluetoothState = Integer.MIN_VALUE;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (presenter == null) {
                return;
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                previousBluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, Integer.MIN_VALUE);

                // Reports only crossings of STATE_ON: TURNING_ON to ON, or ON to TURNING_OFF,
                // notifies, while OFF to TURNING_ON does not.
                if ((previousBluetoothState == BluetoothAdapter.STATE_ON && bluetoothState != BluetoothAdapter.STATE_ON)
                        || (bluetoothState == BluetoothAdapter.STATE_ON && previousBluetoothState != BluetoothAdapter.STATE_ON)) {
                    // Notify only when Bluetooth is turned on or off
                    presenter.onConnectionStateChanged(bluetoothState);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {

                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                // Broadcasts without a bond state are dropped.
                if (state == Integer.MIN_VALUE) {
                    return;
                }
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                presenter.onBondStateChanged(device, state);
            }
        }
    }
}
