/*
 * Shows the amount of cash to hand back for a negative transaction and lets the user confirm or
 * cancel. onAttach loads the transaction by its database id and passes it to the hosting
 * PaymentView. The currency read there is used in onCreate to build the rounding set, and
 * onActivityCreated formats the request's VAT total for display. The cash work is done by the
 * ReturnCashController supplied by the activity. Confirming builds the receipt, sends the cloud
 * event, cancels printing and shows the receipt, while cancelling goes to the activity's back
 * handling.
 */
package com.telbelia.mpos.payment.cash;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.CurrencyDenominations;
import com.telbelia.mpos.model.rounding.Rounding;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentFragmentProvider;
import com.telbelia.mpos.ui.activity.PaymentView;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

/**
 * Fragment which displays the amount to return.
 */
public class NegativeTransactionOverviewFragment extends TitledFragment implements View.OnClickListener {

    @BindView(R.id.return_amount_text)
    TextView amountToReturn;

    private XPayCurrency currency;
    private TransactionProvider transactionProvider;
    private Rounding currencyFormat;
    private ReturnCashController cashController;

    /**
     * The absolute value is shown at the denomination set's scale in the transaction currency, so
     * a VAT total of -25.5 appears as a positive 25.5.
     */
    private String formatAmount(BigDecimal amount) {
        return DisplayFormatter.formatPriceWithDigits(amount.abs(), this.currency, currencyFormat.getScale());
    }

    /**
     * Created lazily on first use because it needs the activity, which is only available once the
     * fragment is attached.
     */
    private TransactionProvider getTransactionProvider() {
        if (transactionProvider == null) {
            transactionProvider = new TransactionProvider(getActivity());
        }
        return transactionProvider;
    }

    @Override
    public int getTitleResId() {
        // The refund string is used when there are no arguments or no title entry.
        return getArguments() == null ? R.string.refund : getArguments().getInt("title", R.string.refund);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_payment_negative_amount, container, false);
        ButterKnife.bind(this, fragment);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A missing transactionIdDb argument reads as 0. The result of findById is used without a
        // null check, so the id must match a stored transaction.
        final int transactionId = getArguments().getInt("transactionIdDb");
        Transaction transaction = getTransactionProvider().findById(transactionId);
        currency = transaction.getCurrencyCode();
        PaymentView paymentView = (PaymentView) context;
        paymentView.setTransaction(transaction);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run here, so currency is set before the denomination set is
        // created. The host activity must implement PaymentFragmentProvider and return a
        // ReturnCashController from getFragment.
        cashController = (ReturnCashController) ((PaymentFragmentProvider) getActivity()).getFragment();
        currencyFormat = CurrencyDenominations.getInstance().createDenominationSet(currency);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The transaction_request argument is required; the assert only takes effect when
        // assertions are enabled.
        TransactionRequest request = getArguments().getParcelable("transaction_request");
        assert request != null;
        final BigDecimal vatTotal = request.getSelectedPaymentConfig().getVatTotal();
        amountToReturn.setText(formatAmount(vatTotal));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    @OnClick({R.id.btn_confirm, R.id.btn_cancel})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                // If buildTransactionReceipt throws NotEnoughException, none of the steps below
                // run and the exception's dialog is shown instead.
                try {
                    TransactionReceipt receipt = cashController.buildTransactionReceipt(getTransactionProvider());
                    // The soft keyboard is hidden using the window token of the fragment's root
                    // view, before the receipt screen replaces this one.
                    View focusedView = getView();
                    if (focusedView != null) {
                        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                    PaymentView paymentView = (PaymentView) requireActivity();
                    cashController.sendCloudEvent(paymentView);
                    cashController.cancelPrinting();
                    paymentView.showReceipt(receipt);
                } catch (ReturnCashController.NotEnoughException ex) {
                    getComponent().showDialog(ex.dialog);
                }
                break;
            case R.id.btn_cancel:
                // Cancelling is delegated to the activity's back handling, which in
                // PaymentCashActivity runs its cancel handler.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;
        }
    }
}
