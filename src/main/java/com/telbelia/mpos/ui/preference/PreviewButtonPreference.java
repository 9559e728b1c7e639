/*
 * A settings preference that shows two MyButton views as a preview the user cannot press. The
 * attribute-taking constructors read one boolean from the PreviewButtonPreference styleable and
 * choose the secondary or primary layout before any view is bound. The context-only constructor
 * skips that step and leaves the layout resource as Preference sets it. onBindViewHolder then
 * caches both buttons and makes them non-interactive, and areAllButtonsReady asks each cached
 * button to apply its tint, text colour and elevation.
 */
package com.telbelia.mpos.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.telbelia.mpos.AppResources.Styleables;
import com.telbelia.mpos.ui.view.MyButton;

import securetrading.mpos.trust.R;

/**
 * Preference displaying two preview buttons (MyButton) that are neither enabled nor clickable.
 * An XML attribute selects whether the secondary or the primary button layout is used.
 */
public class PreviewButtonPreference extends Preference {

    /**
     * Both fields stay null until the first onBindViewHolder call, which is what
     * areAllButtonsReady checks before touching them.
     */
    private MyButton disableButton;
    private MyButton enableButton;

    public PreviewButtonPreference(Context context) {
        super(context);
    }

    public PreviewButtonPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyLayoutStyle(attrs);
    }

    private void applyLayoutStyle(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.PreviewButtonPreference);
        // Index 0 defaults to false, so a missing attribute selects the primary layout; the array
        // is recycled right after, since only this boolean is needed.
        boolean isSecondaryButton = a.getBoolean(0, false);
        a.recycle();
        setLayoutResource(isSecondaryButton ? R.layout.preference_buttons_secondary : R.layout.preference_buttons_primary);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The buttons are fetched again on every bind because the holder's views can change
        // between binds; both layouts must give these ids to MyButton views or the casts fail.
        disableButton = (MyButton) holder.findViewById(R.id.disableBtn);
        disableButton.setEnabled(false);
        disableButton.setClickable(false);

        enableButton = (MyButton) holder.findViewById(R.id.enableBtn);
        enableButton.setClickable(false);
        enableButton.setEnabled(false);
    }

    public boolean areAllButtonsReady() {
        // Before the first bind, this returns false without calling any apply method.
        if (disableButton == null || enableButton == null) {
            return false;
        }
        // every button check is run before the results are combined
        boolean enableTint = enableButton.applyBackgroundTint();
        boolean enableTextColor = enableButton.applyTextColor();
        boolean disableTint = disableButton.applyBackgroundTint();
        boolean disableTextColor = disableButton.applyTextColor();
        boolean enableElevation = enableButton.applyElevation();
        boolean disableElevation = disableButton.applyElevation();
        // True only when all six calls returned true; a single false from either button makes the
        // preview not ready.
        return enableTint && enableTextColor && disableTint && disableTextColor && enableElevation && disableElevation;
    }
}
