/*
 * Preference list for choosing a Bluetooth device. setDevices() keeps the device list and fills
 * the inherited ListPreference arrays: each entry is a two-line label (name, then a smaller
 * address) and each entry value is the bare address. The selected value is therefore an address,
 * which findDeviceByAddress() maps back to its BluetoothDeviceInfo among the devices last passed
 * in.
 */
package com.telbelia.mpos.ui.preference;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;

import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;

import java.util.Collections;
import java.util.List;

public class BluetoothDevicePreference extends ListPreference {

    private List<BluetoothDeviceInfo> devices = Collections.emptyList();

    public boolean selected;

    public BluetoothDevicePreference(Context context) {
        super(context);
    }

    public BluetoothDevicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Addresses are matched ignoring case, unlike ListPreference.findIndexOfValue(), which uses
     * equals(). A null or unlisted address throws IllegalArgumentException rather than returning
     * null.
     */
    public BluetoothDeviceInfo findDeviceByAddress(String address) {
        for (BluetoothDeviceInfo device : devices) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                return device;
            }
        }
        throw new IllegalArgumentException("Device with address '" + address + "' was not found in displayed devices: " + devices);
    }

    public void setDevices(List<BluetoothDeviceInfo> devices) {

        this.devices = devices;

        CharSequence[] entries = new CharSequence[devices.size()];
        CharSequence[] entryValues = new CharSequence[devices.size()];

        for (int i = 0; i < devices.size(); i++) {
            BluetoothDeviceInfo device = devices.get(i);
            String title = device.getExternalDeviceName() + '\n';
            String address = device.getAddress();

            SpannableStringBuilder spb = new SpannableStringBuilder(title + address);
            // The span starts just after the newline and runs to the end, so only the address is
            // drawn at 60% size; e.g. a 6-letter name gives a title length of 7, and a
            // 17-character address then spans 7 to 24.
            spb.setSpan(new RelativeSizeSpan(0.6f), title.length(), (title + address).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            entries[i] = spb;
            entryValues[i] = address;
        }

        setEntries(entries);
        setEntryValues(entryValues);
    }

    /**
     * Shows the current entries and summary again after they changed.
     */
    public void refresh() {
        notifyChanged();
    }

    /**
     *
     * Show a dialog for selecting from a list of bluetooth devices.
     */
    public void showDeviceDialog() {

        super.showDialog(null);
    }
}
