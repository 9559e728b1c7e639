/*
 * The host activity must implement UpdateView: onAttach casts it, the view registers with it for
 * UpdateState changes that fill the info text, and the one visible button sends the typed password
 * back to it.
 */
package com.telbelia.mpos.update;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.ui.fragment.TitledFragment;

import securetrading.mpos.trust.R;

/**
 * Password screen for the chosen SSID; the button passes the typed password to
 * UpdateView.startWifiUpdate.
 */
public class WifiSettingsFragment extends TitledFragment implements ModelListener<UpdateState> {

    @BindView(R.id.message)
    TextView message;
    @BindView(R.id.password)
    EditText password;
    @BindView(R.id.btn_one)
    TextView confirmButton;
    @BindView(R.id.btn_two)
    TextView secondButton;
    /**
     * Set in onAttach and cleared in onDetach; the cast throws ClassCastException when the host is
     * not an UpdateView.
     */
    private UpdateView listener;

    @Override
    public void onDetach() {
        // Drops the host reference taken in onAttach(Context).
        super.onDetach();
        listener = null;
    }

    @Override
    public int getTitleResId() {
        return R.string.terminal_update_password_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_wifi_settings, container, false);
        ButterKnife.bind(this, view);
        // The shared two-button layout is reduced to one button: btn_one becomes the update button
        // and btn_two is hidden.
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText(R.string.terminal_update_password_btn_update);
        secondButton.setVisibility(View.GONE);
        // Registered here and removed in onDestroyView, so state changes reach message only while the view
        // exists.
        listener.addListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (UpdateView) context;
    }

    @Override
    public void onChanged(UpdateState data) {
        // The chosen SSID and the available SSID fill the format arguments of the string resource,
        // and Html.fromHtml renders the markup it contains.
        Spanned text = Html.fromHtml(getContext().getString(R.string.terminal_update_password_info,
                data.getSsid(), data.getAvailableSsid()));
        message.setText(text);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener.removeListener(this);
    }

    @OnClick(R.id.btn_one)
    void onStartUpdateClicked() {
        // An empty password is allowed; startWifiUpdate turns it into null.
        listener.startWifiUpdate(password.getText().toString());
    }
}
