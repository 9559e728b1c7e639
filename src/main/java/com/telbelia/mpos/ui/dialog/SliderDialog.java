/*
 * An AlertDialog with a SeekBar whose range and labels come from a LineItem. count is the top
 * value and amount is the step size, so the bar has count / amount positions. The chosen value is
 * kept as a decimal string, updated on every progress change, and read by the caller through
 * getValue. While the user drags, a floating label follows the finger.
 */
package com.telbelia.mpos.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telbelia.mpos.ui.helper.LineItem;

import securetrading.mpos.trust.R;

public class SliderDialog extends androidx.appcompat.app.AlertDialog {
    private String value;

    public SliderDialog(Context context, float value, final LineItem lineItem) {
        super(context);
        setupView(context, value, lineItem);
    }

    /**
     * For example, count 5 and amount 0.5 give 10. The cast truncates, so a step that does not
     * divide evenly, such as 0.3, gives 16.
     */
    private int toProgress(int count, double amount) {
        return (int) (count / amount);
    }

    private void setupView(Context context, float value, final LineItem lineItem) {

        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.dialog_slider, null);
        setView(view);

        final TextView bottomMessage = view.findViewById(R.id.bottom_message);
        final TextView valueLabel = view.findViewById(R.id.valueLabel);
        String valueString = String.valueOf(value);
        bottomMessage.setText(valueString);
        // Until the bar moves, the value stays the float as given, for example "1.5".
        this.value =  valueString;

        SeekBar seekBar = view.findViewById(R.id.seekBar);
        populateLabels(view, lineItem, seekBar);
        // Needs the maximum set by populateLabels first. For example, max 10, count 5 and value
        // 1.5 give position 3. The change listener is attached afterwards, so this initial
        // position does not overwrite value.
        seekBar.setProgress((int) (seekBar.getMax() * value/lineItem.getCount()));

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float x = event.getX();
                // Moves the label only while the touch is within 30 pixels of each end (also minus
                // the label width on the right), centring it under the finger. Returning false
                // lets the SeekBar handle the touch as usual.
                if (x >= (v.getX() + 30) && x <= (v.getX() + v.getWidth() - 30 - valueLabel.getWidth())) {
                    valueLabel.setX(x - valueLabel.getWidth() / 2);
                }
                return false;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the position back to a value rounded to two decimals. For example, progress
                // 3, count 5 and max 10 give 15 / 10 = 1.5, so value becomes "1.5".
                SliderDialog.this.value = String.valueOf(Math.round(((double)(progress * lineItem.getCount()) / (double)seekBar.getMax()) * 100) / 100.0);
                valueLabel.setText(SliderDialog.this.value);
                bottomMessage.setText(SliderDialog.this.value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The floating label is visible only while a drag is in progress.
                valueLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                valueLabel.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void populateLabels(View view, LineItem lineItem, SeekBar seekBar) {
        TextView dialogTitle = view.findViewById(R.id.dialog_title);
        TextView delayText = view.findViewById(R.id.text_delay);
        TextView maxValue = view.findViewById(R.id.max_value);

        dialogTitle.setText(lineItem.getTitle());
        delayText.setText(lineItem.getSubtitle());
        maxValue.setText(String.valueOf(lineItem.getCount()));
        seekBar.setMax(toProgress(lineItem.getCount(), lineItem.getAmount()));
    }

    public String getValue() {
        return value;
    }
}
