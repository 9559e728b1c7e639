/*
 * Preference that renders a preview of the drawer menu. onBindViewHolder() looks up the logo, five
 * rows, five icon panels, the drawer background and an action-bar strip, sets bound, and calls
 * refresh(). refresh() loads the brand logo, either from the stored URI or from the bundled
 * brand_logo drawable. It then has applyColors() read four colour keys through SmartPosApp's
 * preferences; each key's default depends on the profile's menuBlack flag or on a resource colour.
 * Callers can rerun refresh(), refreshLogo() or applyColors() after settings change, but before
 * the first bind these return without touching any views.
 */
package com.telbelia.mpos.ui.preference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.util.PhotoUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.jaredrummler.android.colorpicker.ColorPanelView;

import securetrading.mpos.trust.R;

/**
 * ViewPreference for Drawable Menu.
 */
public class MenuViewPreference extends Preference {

    private static final String logTag = Log2.shortTagOf(MenuViewPreference.class);

    private Context context;
    private ImageView logoView;
    private View row1;
    private View row2;
    private View row3;
    private View row4;
    private View row5;
    private ColorPanelView iconRow1;
    private ColorPanelView iconRow2;
    private ColorPanelView iconRow3;
    private ColorPanelView iconRow4;
    private ColorPanelView iconRow5;
    private RelativeLayout drawableView;
    private View actionBarView;

    /**
     * False until onBindViewHolder(holder) has looked up the views; refreshLogo() and applyColors() do nothing
     * before that, since the view fields are still null.
     */
    private boolean bound;

    /**
     * Unlike the other two constructors, this one does not call initLayout(), so the menu layout
     * resource is not set.
     */
    public MenuViewPreference(Context context) {
        super(context);
        this.context = context;
    }

    public MenuViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initLayout(attrs);
    }

    public MenuViewPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initLayout(attrs);
    }

    private void setLogoBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            logoView.setImageBitmap(bitmap);
        }
    }

    /**
     * Temporary photos are deleted first. If the content resolver fails, the error is logged,
     * bitmap stays null, and setLogoBitmap() leaves the previously shown image in place.
     */
    private void loadLogoFromUri(Uri imageUri) {
        PhotoUtils.deleteTempPhotos(context);
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
        } catch (Exception e) {
            Log2.error(logTag, "An error occurred during obtaining image from uri '" + imageUri + "' using content resolver." + e);
        }

        setLogoBitmap(bitmap);
    }

    private void initLayout(AttributeSet attrs) {
        setLayoutResource(R.layout.preference_drawable_menu_view);
    }

    private void applyActionBarColor() {
        // Falls back to the action_bar_background resource colour when nothing is stored under
        // prefActionBarBColor.
        int actionBarColor = getPreferenceColor("prefActionBarBColor",
                getContext().getResources().getColor(R.color.action_bar_background));
        actionBarView.setBackgroundColor(actionBarColor);
    }

    private void applyIconTint() {
        // Icons default to white on the black menu and to the brand secondary colour otherwise; a
        // stored prefDashboardMenuIconTintColor overrides either default.
        int defaultColor;
        if (SmartPosApp.getProfile().menuBlack) {
            defaultColor = getContext().getResources().getColor(R.color.white);
        } else {
            defaultColor = getContext().getResources().getColor(R.color.brand_secondary_color);
        }
        int color = getPreferenceColor("prefDashboardMenuIconTintColor", defaultColor);

        iconRow1.setColor(new Integer(color));
        iconRow2.setColor(new Integer(color));
        iconRow3.setColor(new Integer(color));
        iconRow4.setColor(new Integer(color));
        iconRow5.setColor(new Integer(color));
    }

    private void applyBackgroundColor() {
        int defaultColor;
        // The background defaults to drawable_black on the black menu and to white otherwise.
        if (SmartPosApp.getProfile().menuBlack) {
            defaultColor = getContext().getResources().getColor(R.color.drawable_black);
        } else {
            defaultColor = getContext().getResources().getColor(R.color.white);
        }
        int color = getPreferenceColor("prefDashboardMenuBackgroundColor", defaultColor);

        drawableView.setBackgroundColor(new Integer(color));
    }

    private void applyTextColor() {
        int defaultColor;
        if (SmartPosApp.getProfile().menuBlack) {
            defaultColor = getContext().getResources().getColor(R.color.gray_335);
        } else {
            defaultColor = getContext().getResources().getColor(R.color.gray_35);
        }
        // The prefDashboardMenuTextColor value fills the backgrounds of the five row views, with
        // gray_335 as the default on the black menu and gray_35 otherwise.
        int color = getPreferenceColor("prefDashboardMenuTextColor", defaultColor);

        row1.setBackgroundColor(color);
        row2.setBackgroundColor(color);
        row3.setBackgroundColor(color);
        row4.setBackgroundColor(color);
        row5.setBackgroundColor(color);
    }

    private void useDefaultLogo() {
        // Passes null to setBrandLogo() and then shows the bundled brand_logo drawable.
        AppPreferences.getInstance().setBrandLogo(null);
        setLogoBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.brand_logo));
    }


    public int getPreferenceColor(String name, int defaultColor) {
        // Reads an int colour stored under name, passing defaultColor as the fallback argument to
        // getInt().
        return SmartPosApp.getInstance().getPreferences().getInt(name, defaultColor);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The fields are reassigned on every bind, so later refresh calls paint the row that was
        // bound most recently.
        logoView = (ImageView) holder.findViewById(R.id.logo);
        row1 = holder.findViewById(R.id.menu_row1);
        row2 = holder.findViewById(R.id.menu_row2);
        row3 = holder.findViewById(R.id.menu_row3);
        row4 = holder.findViewById(R.id.menu_row4);
        row5 = holder.findViewById(R.id.menu_row5);

        iconRow1 = (ColorPanelView) holder.findViewById(R.id.menu_icon_row1);
        iconRow2 = (ColorPanelView) holder.findViewById(R.id.menu_icon_row2);
        iconRow3 = (ColorPanelView) holder.findViewById(R.id.menu_icon_row3);
        iconRow4 = (ColorPanelView) holder.findViewById(R.id.menu_icon_row4);
        iconRow5 = (ColorPanelView) holder.findViewById(R.id.menu_icon_row5);

        drawableView = (RelativeLayout) holder.findViewById(R.id.drawable_view);
        actionBarView = holder.findViewById(R.id.action_bar_view);

        // bound is set before refresh() so that the guarded refreshLogo() and applyColors() paint
        // the views just found.
        bound = true;
        refresh();
    }

    public void refreshLogo() {
        if (bound) {
            // A stored URI is decoded through the content resolver on every call; without one, the
            // default logo is applied.
            Uri uri = AppPreferences.getInstance().getBrandLogo();
            if (uri != null) {
                loadLogoFromUri(uri);
            } else {
                useDefaultLogo();
            }
        }
    }

    public void refresh() {
        refreshLogo();
        applyColors();
    }

    public void applyColors() {
        if (bound) {
            // Each apply method writes to different views, so the order of these four calls does
            // not change the result.
            applyIconTint();
            applyTextColor();
            applyBackgroundColor();
            applyActionBarColor();
        }
    }
}
