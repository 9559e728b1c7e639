/*
 * Shows a slider dialog for the camera delay. The stored value is converted from milliseconds to
 * seconds for display. When OK is pressed, the slider's text value is converted back to
 * milliseconds and saved; the negative button stores nothing.
 */
package com.telbelia.mpos.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.ui.helper.LineItem;

import securetrading.mpos.trust.R;

public class CameraDelayDialog extends androidx.appcompat.app.AppCompatDialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(savedInstanceState);
    }

    public androidx.appcompat.app.AppCompatDialog buildDialog(Bundle savedInstanceState) {
        setCancelable(true);

        LineItem lineItem = new LineItem();
        lineItem.setTitle(getString(R.string.camera_settings_summary));
        lineItem.setSubtitle(getString(R.string.camera_delay) + ":");
        // A count of 5 with an amount of 0.5 gives a 0 to 5 second range in 0.5 second steps,
        // because SliderDialog sets the bar maximum to 5 / 0.5 = 10.
        lineItem.setCount(5);
        lineItem.setAmount(0.5);
        long currentValue = AppPreferences.getInstance().getCameraDelayValue();

        // Converts the stored milliseconds to seconds for the slider, for example 1500 becomes
        // 1.5.
        SliderDialog dialog = new SliderDialog(getActivity(), currentValue / 1000.0F, lineItem);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), this);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SliderDialog sliderDialog = (SliderDialog) getDialog();
            // The slider reports a decimal string such as "2.5", which becomes 2500 ms here; the
            // cast drops any fraction of a millisecond.
            long value = (long) (Double.parseDouble(sliderDialog.getValue()) * 1000);
            AppPreferences.getInstance().setCameraDelayValue(value);
        }
    }
}
