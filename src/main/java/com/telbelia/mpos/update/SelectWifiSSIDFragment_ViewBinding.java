/*
 * Binds SelectWifiSSIDFragment's views and handlers. The constructor assigns each view found by id
 * to the fragment, attaches a debounced click listener to refresh and an item click listener to
 * the SSID list, and unbind clears the fields and removes both listeners.
 */
package com.telbelia.mpos.update;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class SelectWifiSSIDFragment_ViewBinding implements Unbinder {
    private SelectWifiSSIDFragment target;

    private View refreshView;

    private View ssidsView;

    public SelectWifiSSIDFragment_ViewBinding(final SelectWifiSSIDFragment target, View source) {
        this.target = target;

        View view;
        // Each lookup throws with its description string if the layout lacks that id, so binding
        // stops at the first missing view.
        target.progressFragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_inner_container, "field 'progressFragmentContainer'", ViewGroup.class);
        target.emptyView = Utils.findRequiredView(source, android.R.id.empty, "field 'emptyView'");
        target.ssidsLayout = Utils.findRequiredView(source, R.id.item_layout, "field 'ssidsLayout'");
        view = Utils.findRequiredView(source, R.id.refresh, "field 'refreshButton' and method 'onRefreshSSIDsClicked'");
        target.refreshButton = view;
        refreshView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onRefreshSSIDsClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.ssids, "field 'availableSSIDs' and method 'onItemSelected'");
        target.availableSSIDs = Utils.castView(view, R.id.ssids, "field 'availableSSIDs'", ListView.class);
        ssidsView = view;
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                target.onItemSelected(position);
            }
        });
    }

    @Override
    public void unbind() {
        SelectWifiSSIDFragment target = this.target;
        // Throws on a second unbind because target is null after the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.progressFragmentContainer = null;
        target.emptyView = null;
        target.ssidsLayout = null;
        target.refreshButton = null;
        target.availableSSIDs = null;

        // The listeners are removed through the saved views, since the fragment's fields were
        // already nulled above.
        refreshView.setOnClickListener(null);
        refreshView = null;
        ((AdapterView<?>) ssidsView).setOnItemClickListener(null);
        ssidsView = null;
    }
}
