/*
 * Confirmation view for a reversal that observes ReverseModel through the hosting activity, which
 * must implement ReverseView. On each change it redraws: with a transaction it shows the label and
 * formatted total, and without one it hides the details and confirm button and shows a warning.
 * Pending model dialogs are taken and shown on every change. The confirm and cancel buttons
 * forward to the activity.
 */
package com.telbelia.mpos.reversal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

public class ReverseFragment extends TitledFragment implements ModelListener<ReverseModel> {

    private static final String logTag = Log2.shortTagOf(ReverseFragment.class);

    @BindView(R.id.layout_overview)
    View wholeScreen;
    @BindView(R.id.btn_confirm)
    Button confirmButton;
    @BindView(R.id.edit_text_transaction_id)
    TextView transactionId;
    @BindView(R.id.edit_text_transaction_amount)
    TextView transactionAmount;
    @BindView(R.id.warning_text)
    View noTrxWarningText;

    /**
     * Set in onAttach and cleared in onDetach, so it is only usable between those two calls.
     */
    private ReverseView callback;

    private void showTransaction(String transactionId, BigDecimal amount, XPayCurrency currency) {
        this.transactionId.setText(transactionId);
        String priceFormatted = DisplayFormatter.formatPrice(amount, currency);
        this.transactionAmount.setText(priceFormatted);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public int getTitleResId() {
        return R.string.transaction_reverse;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_reverse, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement ReverseView.
        callback = (ReverseView) context;
    }

    @Override
    public void onChanged(ReverseModel model) {
        // This branch is never reverted: once hidden, the details stay hidden for this view even
        // if a later change brings a transaction.
        if (model.hasTransaction()) {
            BigDecimal amount = model.getAmount();
            showTransaction(model.getTransactionLabel(), amount, model.getCurrency());
        } else {
            Log2.error(logTag, "Unable to get transaction for reverse using " + model);
            wholeScreen.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            noTrxWarningText.setVisibility(View.VISIBLE);
        }
        if (model.hasDialog()) {
            // takeDialog clears the dialog in the model, so each dialog is shown once even though
            // onChanged runs again.
            getBaseActivity().showDialog(model.takeDialog());
        }
    }

    @Override
    public void onDestroyView() {
        // The listener is added in onActivityCreated, so it stays while the screen is only
        // covered, e.g. by the card payment it started.
        callback.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered only after the view is bound, because onChanged writes to the bound views.
        callback.addListener(this);
    }

    @OnClick(R.id.btn_confirm)
    void onConfirm() {
        callback.confirm();
    }

    @OnClick(R.id.btn_cancel)
    void onCancel() {
        callback.cancel();
    }
}
