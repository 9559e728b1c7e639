/*
 * A progress bar that, below Lollipop, recolours its indeterminate drawable with the
 * action_bar_background colour. The first three constructors call applyTint after super; the
 * four-argument one does not call it.
 */
package com.telbelia.mpos.ui.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import securetrading.mpos.trust.R;

/**
 * Progress bar that tints its indeterminate drawable with the action bar colour on pre-Lollipop devices.
 */
public class ColoredProgressBar extends ProgressBar {

    public ColoredProgressBar(Context context) {
        super(context);
        applyTint();
    }

    public ColoredProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint();
    }

    public ColoredProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint();
    }

    public ColoredProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyTint() {
        // On Lollipop and newer the drawable is left untouched. SRC_IN keeps the drawable's shape
        // and alpha and replaces its colours with the single action bar colour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.getIndeterminateDrawable()
                    .setColorFilter(ContextCompat.getColor(getContext(), R.color.action_bar_background), PorterDuff.Mode.SRC_IN);
        }
    }
}
