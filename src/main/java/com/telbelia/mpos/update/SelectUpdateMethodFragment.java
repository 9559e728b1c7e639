/*
 * Shows the choice between a Bluetooth and a Wi-Fi terminal update and passes the pick to the
 * hosting activity, which is cast to UpdateView in onAttach and cleared in onDetach. Unlike the
 * other update fragments, it does not listen for UpdateState changes.
 */
package com.telbelia.mpos.update;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.ui.fragment.TitledFragment;

import securetrading.mpos.trust.R;

public class SelectUpdateMethodFragment extends TitledFragment {

    private UpdateView host;

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public int getTitleResId() {
        return R.string.terminal_update_main_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_select_method, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (UpdateView) context;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @OnClick({R.id.bluetooth, R.id.wifi})
    void onClick(View view) {
        // host is cleared in onDetach, so a click that arrives after detaching is ignored.
        if (host == null) {
            return;
        }

        // Both buttons share this handler, so the view id decides the path. The bluetooth button
        // starts the update directly, while wifi first opens network selection; any other id does
        // nothing.
        switch (view.getId()) {
            case R.id.bluetooth:
                host.startBluetoothUpdate();
                break;
            case R.id.wifi:
                host.startWifiSelection();
                break;
        }
    }
}
