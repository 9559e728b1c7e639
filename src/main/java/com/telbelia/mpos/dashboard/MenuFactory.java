/*
 * Chooses which dashboard icons to show from the build's inventory flag and the profile's quick QR
 * flag, and pairs the icon array with an adapter that displays it. createMenu builds a fresh
 * IconAdapter on every call. MenuContent holds both, and its equality looks only at the icon
 * arrays, so two menus with the same icons compare equal whatever their adapters.
 */
package com.telbelia.mpos.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telbelia.mpos.app.SmartPosApp;

import java.util.Arrays;

import securetrading.mpos.trust.R;

/**
 * Builds the dashboard icons and the adapter that shows them.
 */
class MenuFactory {

    /**
     * A non-static inner class, so each instance keeps a reference to the MenuFactory that created
     * it.
     */
    private class IconAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final DashboardIcon.IconModel[] icons;

        public IconAdapter(LayoutInflater inflater, DashboardIcon.IconModel[] icons) {
            this.inflater = inflater;
            this.icons = icons;
        }

        public DashboardIcon.IconModel getIconAt(int position) {
            return icons[position];
        }

        @Override
        public int getCount() {
            return icons.length;
        }

        @Override
        public Object getItem(int position) {
            return getIconAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0, so ids cannot tell items apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are cast to DashboardIcon, since this adapter only inflates the
            // dashboard_icon layout; a null convertView leads to inflation instead.
            DashboardIcon icon = (DashboardIcon) convertView;
            if (icon == null) {
                icon = (DashboardIcon) inflater.inflate(R.layout.dashboard_icon, parent, false);
            }
            icon.setModel(icons[position]);
            return icon;
        }
    }

    /**
     * The inventory resource wins over quick QR: with both on, the four icons for sale,
     * calculator, transactions and items are used. Quick QR alone gives QR payment and calculator,
     * and neither flag gives calculator and transactions.
     */
    public MenuContent createMenu(Context ctx) {
        DashboardIcon.IconModel[] icons;
        if (ctx.getResources().getBoolean(R.bool.feature_inventory_support)) {
            icons = new DashboardIcon.IconModel[]{new DashboardIcon.IconModel(R.drawable.ic_sale_96_dashboard, R.string.dashboard_sale),
                    new DashboardIcon.IconModel(R.drawable.ic_calculator_96_dashboard, R.string.dashboard_calc),
                    new DashboardIcon.IconModel(R.drawable.ic_transactions_96_dashboard, R.string.dashboard_trans),
                    new DashboardIcon.IconModel(R.drawable.ic_inventory_96_dashboard, R.string.dashboard_items)};
        } else if (SmartPosApp.getProfile().quickQrEnabled) {
            // The calculator here uses the dashboard_calc_no_inv label instead of dashboard_calc.
            icons = new DashboardIcon.IconModel[]{new DashboardIcon.IconModel(R.drawable.ic_qr_code_96_dashboard, R.string.koop_quick_qr_payment),
                    new DashboardIcon.IconModel(R.drawable.ic_calculator_96_dashboard, R.string.dashboard_calc_no_inv)};
        } else {
            icons = new DashboardIcon.IconModel[]{new DashboardIcon.IconModel(R.drawable.ic_calculator_96_dashboard, R.string.dashboard_calc),
                    new DashboardIcon.IconModel(R.drawable.ic_transactions_96_dashboard, R.string.dashboard_trans)};
        }
        BaseAdapter adapter = new IconAdapter(LayoutInflater.from(ctx), icons);
        return new MenuContent(icons, adapter);
    }

    /**
     * The fields are public, and icons is the same array the adapter reads, so changing its
     * elements changes what the adapter shows.
     */
    public static class MenuContent {
        public final BaseAdapter adapter;
        public final DashboardIcon.IconModel[] icons;

        public MenuContent(DashboardIcon.IconModel[] icons, BaseAdapter adapter) {
            this.icons = icons;
            this.adapter = adapter;
        }

        /**
         * Arrays.equals compares element by element with IconModel.equals and treats two null
         * arrays as equal; the adapter plays no part.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof MenuContent) {
                MenuContent m = (MenuContent) o;
                return Arrays.equals(icons, m.icons);
            }
            return false;
        }
    }
}
