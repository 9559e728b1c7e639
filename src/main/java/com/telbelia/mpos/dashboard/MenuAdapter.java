/*
 * Renders the dashboard drawer list, inflating a header layout for HeaderItem entries and an
 * icon-and-text row for every other entry. Icon tint and text colour come from app preferences,
 * with defaults chosen by the profile's menuBlack flag. Header positions are recorded while their
 * views are built and reported as disabled through isEnabled. notifyDataSetChanged clears that
 * record so the next layout pass rebuilds it.
 */
package com.telbelia.mpos.dashboard;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.telbelia.mpos.app.SmartPosApp;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import securetrading.mpos.trust.R;

class MenuAdapter extends ArrayAdapter<DrawerMenuItem> {

    private final LayoutInflater inflater;
    /**
     * Positions of header rows seen by getView. A header counts as disabled only after its view
     * has been built once since the last data change.
     */
    private final Set<Integer> disabledPositions = new HashSet<>();

    public MenuAdapter(Context context, List<DrawerMenuItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position instead of treating every
        // row as clickable.
        return false;
    }
    /**
     * Reads an int through the app's preferences object, with defaultValue passed as the fallback.
     */
    public int getPrefInt(String name, int defaultValue) {
        return SmartPosApp.getInstance().getPreferences().getInt(name, defaultValue);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        TextView tv;

        DrawerMenuItem item = getItem(position);

        // This is an exact class match, so a subclass of HeaderItem would be drawn as a normal
        // row.
        if (item.getClass() == HeaderItem.class) {
            int headerLayout = R.layout.dashboard_menu_header;
            // convertView is never reused; each call inflates a fresh view.
            v = inflater.inflate(headerLayout, parent, false);
            tv = v.findViewById(android.R.id.text1);
            disabledPositions.add(position);
        } else {
            v = inflater.inflate(R.layout.dashboard_menu_item, parent, false);
            tv = v.findViewById(android.R.id.text1);

            /* Put icon drawable to the left / start of the TextView */
            int iconRes = item.getIconRes();
            // An icon resource of 0 means the row has no icon.
            Drawable icon = (iconRes == 0) ? null : getContext().getResources().getDrawable(iconRes);
            if (icon != null) {
                // Prepare the icon image for being displayed on the left / start of the text view
                int size = getContext().getResources().getDimensionPixelSize(R.dimen.tex_size_xxlarge);
                // The bounds must be set by hand because setCompoundDrawables uses the drawable's
                // own bounds. Width and height both use the tex_size_xxlarge dimension.
                icon.setBounds(0, 0, size, size);
                // Wrapping makes the drawable tintable through DrawableCompat.
                icon = DrawableCompat.wrap(icon);
                // The menuBlack profile flag picks only the default colours; in both branches, the
                // prefDashboardMenuIconTintColor and prefDashboardMenuTextColor preferences
                // override them.
                if (SmartPosApp.getProfile().menuBlack) {
                    DrawableCompat.setTint(icon, getPrefInt("prefDashboardMenuIconTintColor", getContext().getResources().getColor(R.color.white)));
                    tv.setTextColor(getPrefInt("prefDashboardMenuTextColor", getContext().getResources().getColor(R.color.gray_335)));
                } else {
                    DrawableCompat.setTint(icon, getPrefInt("prefDashboardMenuIconTintColor", getContext().getResources().getColor(R.color.brand_secondary_color)));
                    tv.setTextColor(getPrefInt("prefDashboardMenuTextColor", getContext().getResources().getColor(R.color.gray_35)));
                }
                // SRC_IN keeps the icon's shape and replaces its colour with the tint.
                DrawableCompat.setTintMode(icon, PorterDuff.Mode.SRC_IN);
            }

            // Set the left / start (only) drawable
            tv.setCompoundDrawables(icon, null, null, null);
        }

        tv.setText(item.toString());

        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        return !disabledPositions.contains(position);
    }

    @Override
    public void notifyDataSetChanged() {
        // Cleared before the superclass call, so header positions from the old data cannot disable
        // rows in the new list.
        disabledPositions.clear();
        super.notifyDataSetChanged();
    }
}
