/*
 * Base fragment for the sale and refund calculator screens. It enables the confirm button
 * according to the view model and asks for a currency when none is chosen. The host activity must
 * implement CalculatorScreen: onAttach captures it, onViewCreated registers the fragment for model
 * updates, and onDetach drops the reference. The two nested subclasses supply different titles,
 * and the sale variant also shows its options menu only when a camera is available.
 */
package com.telbelia.mpos.calculator;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.ui.fragment.TitledFragment;

import securetrading.mpos.trust.R;

/**
 * Fragment that shows basic calculator view to enter simple client side total amounts. Refund / Sale variations.
 */
public abstract class ACalculatorFragment extends TitledFragment implements ModelListener<CalculatorViewModel> {

    @BindView(R.id.btn_confirm)
    Button confirmButton;

    /**
     * Set in onAttach and cleared in onDetach, so it can only be used while the fragment is
     * attached.
     */
    protected CalculatorScreen listener;
    /**
     * The currency dialog most recently shown, kept so onPause can close it.
     */
    private AlertDialog dialog;

    @Override
    public void onPause() {
        super.onPause();
        // Closes the currency prompt when the fragment leaves the foreground and forgets it, so
        // the next model update without a currency shows a fresh one.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_calculator, container, false);
        ButterKnife.bind(this, view);
        // Keeps the system keyboard hidden, because amounts are entered with the on-screen keypad.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Typeface lightTypeface = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        confirmButton.setTypeface(lightTypeface);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement CalculatorScreen.
        listener = (CalculatorScreen) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration waits until the view exists because onChanged uses confirmButton.
        listener.addListener(this);
    }

    @Override
    public void onChanged(CalculatorViewModel model) {
        // Confirm is enabled only for a valid amount, so confirmAction can only be reached by a
        // tap when the amount is valid.
        confirmButton.setEnabled(model.hasValidAmount());
        // Each update without a currency shows a currency dialog and keeps the latest one in
        // dialog.
        if (!model.hasCurrency()) {
            dialog = CalculatorDialogs.showCurrencyDialog(getBaseActivity(), listener, model.getCurrencies());
            dialog.show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @OnClick(R.id.btn_confirm)
    public void confirmAction() {
        // Hands the calculation to the host screen.
        listener.calculate();
    }

    public static class SaleCalculatorFragment extends ACalculatorFragment implements ModelListener<CalculatorViewModel> {

        @Override
        public int getTitleResId() {
            return R.string.calc_title;
        }

        @Override
        public void onChanged(CalculatorViewModel model) {
            super.onChanged(model);
            // Re-evaluated on every model update, so the options menu appears or disappears as
            // camera availability changes.
            setHasOptionsMenu(model.isCameraAvailable());
        }
    }

    public static class RefundCalculatorFragment extends ACalculatorFragment {

        @Override
        public int getTitleResId() {
            return R.string.refund;
        }
    }
}
