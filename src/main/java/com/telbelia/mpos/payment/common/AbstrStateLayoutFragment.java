/*
 * Base screen for a transaction state line and price. Subclasses supply the layout through
 * createView. The base binds the views, restores state and amount from the arguments or saved
 * state, and applies them through updateState, with onStateChanged as the hook for subclass views.
 */
package com.telbelia.mpos.payment.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.util.StringUtils;

import securetrading.mpos.trust.R;

public abstract class AbstrStateLayoutFragment extends TitledFragment implements StateDisplay {
    /**
     * Null until updateState runs or onCreateView restores it.
     */
    protected StateLayoutModel state;
    @BindView(R.id.text_price)
    TextView price;
    @BindView(R.id.layout_state)
    protected View stateLine;
    @BindView(R.id.lbl_state)
    TextView stateLabel;
    @BindView(R.id.ico_pay_right)
    View rightArrow;
    @BindView(R.id.loadingProgressBar)
    View rightProgressBar;
    @BindView(R.id.price_wrapper)
    View priceLine;
    protected CharSequence amount;

    @Override
    public final int getTitleResId() {
        // Uses the "title" argument and falls back to R.string.payment.
        return getArguments().getInt("title", R.string.payment);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, view);

        // Restoring is skipped when updateState already supplied values, so values pushed before
        // the view existed take precedence over the arguments.
        if (state == null) {
            Bundle bundle;
            if (savedInstanceState == null) {
                state = getArguments().getParcelable("state");
                bundle = getArguments();
            } else {
                state = savedInstanceState.getParcelable("state");
                bundle = savedInstanceState;
            }
            amount = bundle.getCharSequence("amount");
        }
        updateState(state, StringUtils.toStringSafe(amount, false));
        return view;
    }

    protected void onStateChanged(StateLayoutModel model, String amount) {
        // Nothing to do by default
    }

    /**
     * Values are stored before the isAdded() check, so an update that arrives early is applied later by
     * onCreateView().
     */
    @Override
    public void updateState(StateLayoutModel state, String amount) {
        this.state = state;
        this.amount = amount;
        if (!isAdded()) {
            return;
        }
        // The full update runs only when the views are bound. Otherwise, if the label exists, it
        // just shows the uppercase "created" text.
        if (price != null) {
            price.setText(amount);
            stateLine.setBackgroundResource(this.state.getBackgroundRes());
            stateLabel.setText(this.state.getText());
            rightArrow.setVisibility(this.state.getArrowVisibility());
            rightProgressBar.setVisibility(this.state.getProgressVisibility());
            priceLine.setVisibility(this.state.getPriceLineVisibility());
            // The model holds a color resource id, which is resolved here.
            priceLine.setBackgroundColor(getResources().getColor(this.state.getPriceLineColor()));
            // Called only after the base views are updated, so subclass views are bound by then.
            onStateChanged(this.state, amount);
        } else if (stateLabel != null) {
            stateLabel.setText(getString(R.string.transaction_state_created).toUpperCase());
        }
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones read in onCreateView().
        outState.putParcelable("state", state);
        outState.putCharSequence("amount", amount);
    }

    @Override
    public String toString() {
        // Gives the concrete class name, for example "TransactionStateFragment".
        return this.getClass().getSimpleName();
    }
}
