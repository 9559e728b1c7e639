/*
 * A button whose background tint, text color and elevation come from the app's shared preferences,
 * with the preference keys given as XML attributes. When the button is inflated from XML,
 * initFromAttributes reads the four key names and applies tint, text color and elevation in turn.
 * Each apply method first checks hasPref, which requires the key to be non-empty and stored, so a
 * missing attribute or unsaved setting leaves that part of the default look. The apply methods are
 * public, so they can be called again after the preferences change.
 */
package com.telbelia.mpos.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.telbelia.mpos.AppResources;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.util.StringUtils;

public class MyButton extends AppCompatButton {
    /**
     * Keys naming where each setting is stored; all stay null when the one-argument constructor is
     * used, because it reads no attributes.
     */
    String textColorKey;
    String enabledColorKey;
    String pressedColorKey;
    String elevationKey;

    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(attrs);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(attrs);
    }

    public SharedPreferences getSharedPreferences() {
        return SmartPosApp.getInstance()
                          .getPreferences();
    }

    /**
     * The -1 default is not reached by the shown callers, because both check hasPref before
     * reading.
     */
    private int readIntPref(String prefkey) {
        return getSharedPreferences().getInt(prefkey, -1);
    }

    private boolean readBoolPref(String prefkey) {
        return getSharedPreferences().getBoolean(prefkey, false);
    }

    private void initFromAttributes(AttributeSet attributeSet) {
        // The indexes read below are positions in the MyButton styleable array, and the TypedArray
        // is recycled once all four strings are read.
        TypedArray a = getContext().obtainStyledAttributes(attributeSet, AppResources.Styleables.MyButton);
        enabledColorKey = a.getString(1);
        pressedColorKey = a.getString(0);
        textColorKey = a.getString(3);
        elevationKey = a.getString(2);
        a.recycle();

        applyBackgroundTint();
        applyTextColor();
        applyElevation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private boolean hasPref(String prefKey) {
        return !StringUtils.isEmpty(prefKey) && getSharedPreferences().contains(prefKey);
    }

    public boolean applyElevation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+, clearing the state list animator removes the default press animation of
            // elevation, so the value set below stays fixed; this happens even when no elevation
            // preference exists.
            setStateListAnimator(null);
        }

        if (hasPref(elevationKey)) {
            float elevation = 6F;
            // A true preference sets 6 px, since setElevation takes pixels; false sets 0. Below
            // API 21 neither case changes anything, and the method returns true on every path.
            if (readBoolPref(elevationKey)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return true;
                } else {
                    setElevation(elevation);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                elevation = 0F;
                setElevation(elevation);
            }
        }
        return true;
    }

    public boolean applyTextColor() {
        if (hasPref(textColorKey)) {
            int color = readIntPref(textColorKey);
            setTextColor(color);
            return true;
        }
        return false;
    }

    public boolean applyBackgroundTint() {
        if (hasPref(enabledColorKey) && hasPref(pressedColorKey)) {

            int enabledColor = readIntPref(enabledColorKey);
            int pressedColor = readIntPref(pressedColorKey);
            // The first state set that matches wins, and a negative attribute means that state
            // must be absent: enabled and not pressed uses enabledColor, while disabled and
            // pressed both use pressedColor.
            int[][] states = new int[][]{{android.R.attr.state_enabled, -android.R.attr.state_pressed}, // enabled
                                         {-android.R.attr.state_enabled}, // disabled
                                         {android.R.attr.state_enabled, android.R.attr.state_pressed} // pressed
            };

            int[] colors = new int[]{enabledColor, pressedColor, pressedColor};

            ColorStateList csl = new ColorStateList(states, colors);
            setButtonTint(this, csl);

            return true;
        } else {
            return false;
        }

    }

    public static void setButtonTint(Button button, ColorStateList tint) {
        // Only on API 21 exactly with an AppCompatButton is the support tint setter used; every
        // other case goes through ViewCompat.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP && button instanceof AppCompatButton) {
            ((AppCompatButton) button).setSupportBackgroundTintList(tint);
        } else {
            ViewCompat.setBackgroundTintList(button, tint);
        }
    }
}
