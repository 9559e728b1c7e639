/*
 * Lists the printer manufacturers marked for display. On a tap, it hands the chosen Manufacturer,
 * together with the Printer passed at creation, to the host activity, which must implement
 * ResultCallback. buildDialog rebuilds the label array and the label-to-manufacturer map. onClick
 * then uses them to turn the tapped index back into a Manufacturer.
 */
package com.telbelia.mpos.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.mpos.printing.Printer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import securetrading.mpos.trust.R;

/**
 * Dialog to show set of print manufacturers
 */
public class ManufacturerDialog extends androidx.appcompat.app.AppCompatDialogFragment implements DialogInterface.OnClickListener {

    private Map<CharSequence, Manufacturer> manufacturersByName;
    private CharSequence[] names;

    public static ManufacturerDialog create(Printer printer, int callbackId) {
        ManufacturerDialog dialog = new ManufacturerDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable("bluetoothDevice", printer);
        arguments.putInt("callbackId", callbackId);
        dialog.setArguments(arguments);
        return dialog;
    }

    private Map<CharSequence, Manufacturer> buildManufacturerMap() {
        // LinkedHashMap keeps enum declaration order, so the key array built from it lines up with
        // the rows shown. Labels come from toString, so two manufacturers with the same text
        // collapse into one entry, the later one winning.
        Map<CharSequence, Manufacturer> map = new LinkedHashMap<>();
        for (Manufacturer manufacturer : Manufacturer.values()) {
            if (manufacturer.isShowInDialog()) {
                map.put(manufacturer.toString(), manufacturer);
            }
        }
        return map;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }

    public androidx.appcompat.app.AppCompatDialog buildDialog(Bundle savedInstanceState) {

        manufacturersByName = buildManufacturerMap();
        Set<CharSequence> identifiers = manufacturersByName.keySet();
        names = identifiers.toArray(new CharSequence[identifiers.size()]);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_print_manufacturer)
                .setItems(names, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        // The index matches names because that exact array was given to setItems.
        CharSequence selectedManufacturer = names[i];
        Manufacturer manufacturer = manufacturersByName.get(selectedManufacturer);
        Printer printer = getArguments().getParcelable("bluetoothDevice");

        int callbackId = getArguments().getInt("callbackId");
        ((ResultCallback) getActivity()).deliverResult(callbackId, manufacturer, printer);
    }
}
