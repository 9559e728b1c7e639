/*
 * Lets the user pick a Wi-Fi network for the terminal update. The list and refresh button are
 * redrawn from each UpdateState the host pushes. A nested PreparingUpdateFragment in the inner
 * container shows progress text; it attaches to the same activity, so it receives the same states.
 * Choosing a row sends that SSID to host.selectWifiNetwork, and refresh asks the host to fetch the
 * list again.
 */
package com.telbelia.mpos.update;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.telbelia.mpos.adapter.ColoredListAdapter;
import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.ui.fragment.TitledFragment;

import java.util.List;

import securetrading.mpos.trust.R;

public class SelectWifiSSIDFragment extends TitledFragment implements ModelListener<UpdateState> {

    @BindView(R.id.ssids)
    ListView availableSSIDs;
    @BindView(R.id.fragment_inner_container)
    ViewGroup progressFragmentContainer;
    @BindView(android.R.id.empty)
    View emptyView;
    @BindView(R.id.item_layout)
    View ssidsLayout;
    @BindView(R.id.refresh)
    View refreshButton;

    private UpdateView host;

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public int getTitleResId() {
        return R.string.terminal_update_chose_wifi_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_select_wifi_ssid, container, false);
        ButterKnife.bind(this, view);
        // After recreation the child fragment manager restores the nested fragment itself, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.fragment_inner_container, new PreparingUpdateFragment(), null).commit();
        }
        // Registered after binding because onChanged touches the bound views.
        host.addListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (UpdateView) context;
    }

    @Override
    public void onChanged(UpdateState state) {
        // The progress pane stays visible while busy or until the SSID list is available
        boolean showProgressFragment = state.isWaitingForTerminal() || !state.areWifiNetworksAvailable();
        // For example, waiting=false with two networks hides the progress pane and shows refresh
        // and the list; waiting=true hides refresh whether or not networks exist.
        progressFragmentContainer.setVisibility(showProgressFragment ? View.VISIBLE : View.GONE);
        refreshButton.setVisibility(state.isWaitingForTerminal() ? View.GONE : View.VISIBLE);
        if (state.areWifiNetworksAvailable()) {
            List<String> ssids = state.getAvailableWifiNetworks();
            // A new adapter is built for every state that has networks, and the formatter shows
            // each SSID unchanged.
            availableSSIDs.setAdapter(new ColoredListAdapter(getActivity(), ssids, new ColoredListAdapter.ItemTextFormatter<String>() {
                @Override
                public String format(String input, int position) {
                    return input;
                }
            }));
            // An empty list shows the empty view in place of the list layout.
            emptyView.setVisibility(ssids.isEmpty() ? View.VISIBLE : View.GONE);
            ssidsLayout.setVisibility(ssids.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        host.removeListener(this);
    }

    @OnItemClick(R.id.ssids)
    void onItemSelected(int position) {
        // Reads the row from the adapter, so position indexes the list most recently passed to
        // setAdapter.
        Object item = availableSSIDs.getAdapter().getItem(position);
        if (item != null) {
            host.selectWifiNetwork(item.toString());
        }
    }

    @OnClick(R.id.refresh)
    void onRefreshSSIDsClicked() {
        host.refreshWifiNetworks();
    }
}
