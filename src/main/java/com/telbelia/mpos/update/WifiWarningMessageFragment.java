/*
 * A warning screen that renders the model's update message as HTML in a WebView and enables its
 * one button from the deadline flag, updating both on each state change while the view exists.
 */
package com.telbelia.mpos.update;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.util.StringUtils;

import securetrading.mpos.trust.R;

/**
 * Shows the update message and lets the user confirm only once the deadline is reached; confirming
 * leads to finishUpdate, which finishes the activity.
 */
public class WifiWarningMessageFragment extends TitledFragment implements ModelListener<UpdateState> {

    @BindView(R.id.webview)
    WebView webView;
    @BindView(R.id.btn_one)
    TextView confirmButton;
    @BindView(R.id.btn_two)
    View secondButton;

    /**
     * Taken from the host activity in onAttach, which must implement UpdateView, and cleared in
     * onDestroy.
     */
    private UpdateView listener;

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    @Override
    public int getTitleResId() {
        return R.string.terminal_update_info_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_update_warning, container, false);
        ButterKnife.bind(this, result);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText(R.string.ok);
        // Only btn_one is used, labelled OK; btn_two is hidden.
        secondButton.setVisibility(View.GONE);
        // Registered here and removed in onDestroyView, so state changes reach the views only while they
        // exist.
        listener.addListener(this);
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (UpdateView) context;
    }

    @Override
    public void onChanged(UpdateState data) {
        // The page is reloaded from the model on every change, with the content passed as UTF-8
        // HTML.
        webView.loadData(StringUtils.toStringSafe(data.getUpdateMessage(), false), "text/html; charset=utf-8", "UTF-8");
        // Before the deadline the button stays disabled, so onConfirmButtonClicked can run only
        // after the deadline is reached.
        confirmButton.setEnabled(data.isDeadlineReached());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener.removeListener(this);
    }

    @OnClick(R.id.btn_one)
    public void onConfirmButtonClicked() {
        listener.finishUpdate();
    }
}
