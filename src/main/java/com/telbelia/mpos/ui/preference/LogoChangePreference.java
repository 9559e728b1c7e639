/*
 * Preference row that shows a receipt logo and a title using the preference_logo_change layout.
 * The bitmap and title live in fields and are pushed into the ReceiptLogoView on each bind. A
 * setLogo() call made before binding is therefore kept and applied later, while setLogoState()
 * before binding does nothing.
 */
package com.telbelia.mpos.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.telbelia.mpos.AppResources.Styleables;
import com.telbelia.mpos.wizard.ReceiptLogoView;

import securetrading.mpos.trust.R;

public class LogoChangePreference extends Preference {

    ReceiptLogoView logoView;

    private Bitmap logo;
    String title;

    /**
     * This constructor skips readAttributes(), so the layout resource is not switched and title
     * stays null.
     */
    public LogoChangePreference(Context context) {
        super(context);
    }

    public LogoChangePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public LogoChangePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        setLayoutResource(R.layout.preference_logo_change);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, Styleables.LogoChangePreference);
        // Index 0 is the first attribute of the Styleables.LogoChangePreference set, and it is
        // used as the row title.
        title = typedArray.getString(0);
        typedArray.recycle();
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
        if (logoView != null) {
            logoView.setBitmap(logo);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        logoView = (ReceiptLogoView) holder.findViewById(R.id.logo_layout);
        logoView.setBitmap(logo);

        TextView titleText = (TextView) holder.findViewById(R.id.title);
        titleText.setText(title);
    }

    public void setLogoState(boolean progress, boolean progressVisible) {
        if (logoView != null) {
            logoView.setProgressVisible(progress, progressVisible);
        }
    }
}
