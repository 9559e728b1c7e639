/*
 * Shows the approved result of a payment. The transaction, its receipt and a calledByApi flag
 * travel in the fragment arguments; onCreate reads them back, and onCreateView fills in the price,
 * the approved styling and the receipt view. Taps are sent to the host activity, which must
 * implement PaymentView: the state banner ends the flow, while the share and print buttons
 * delegate to the activity. calledByApi decides both whether the share button is visible and how
 * the flow ends, either returning the transaction to an API caller or going back to the dashboard.
 */
package com.telbelia.mpos.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.ui.activity.PaymentView;
import com.telbelia.mpos.ui.view.ReceiptView;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

public class PaymentMcmReceiptFragment extends TitledFragment {

    private final static String logTag = Log2.shortTagOf(PaymentMcmReceiptFragment.class);

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is not
     * attached.
     */
    private PaymentView activity;

    private Transaction transaction;
    private TransactionReceipt cashReceipt;

    @BindView(R.id.receipt)
    ReceiptView receipt;

    /**
     * True when the payment was started through the API; it is read from the same argument key
     * that hides the send button.
     */
    private boolean calledByApi;

    @BindView(R.id.text_price)
    TextView price;

    @BindView(R.id.lbl_state)
    TextView state;

    @BindView(R.id.layout_state)
    LinearLayout stateLayout;

    @BindView(R.id.ico_pay_right)
    ImageView right;

    @BindView(R.id.loadingProgressBar)
    ProgressBar progressBar;

    @BindView(R.id.btn_send_receipt)
    View sendReceipt;

    @BindView(R.id.btn_print_receipt)
    View printReceipt;

    @BindView(R.id.price_wrapper)
    View priceLayout;

    public static PaymentMcmReceiptFragment newInstance(Transaction transaction, TransactionReceipt receipt, boolean calledByApi) {
        PaymentMcmReceiptFragment f = new PaymentMcmReceiptFragment();

        Bundle args = new Bundle();
        args.putParcelable("transaction", transaction);
        args.putParcelable("cashReceipt", receipt);
        // One argument key serves both meanings: here it hides the send button, and in onCreate it
        // becomes the calledByApi flag.
        args.putBoolean("hideSendReceiptButton", calledByApi);
        f.setArguments(args);

        return f;
    }

    @Override
    public int getTitleResId() {
        return R.string.title_activity_payment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment posts itself on the event bus both here and in onDestroyView.
        EventBusHelper.post(this);

        View view = inflater.inflate(R.layout.fragment_payment_mcm_receipt, container, false);
        ButterKnife.bind(this, view);

        sendReceipt.setVisibility(getArguments().getBoolean("hideSendReceiptButton") ? View.GONE : View.VISIBLE);
        // The print button is only ever made visible here; when no printer is configured it keeps
        // whatever visibility the layout gives it.
        if (AppPreferences.getInstance().isPrinterConfigured()) {
            printReceipt.setVisibility(View.VISIBLE);
        }

        // Needs transaction and cashReceipt, which are already set because onCreate runs before
        // onCreateView.
        showApprovedState();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement PaymentView.
        this.activity = (PaymentView) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHelper.post(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        transaction = getArguments().getParcelable("transaction");
        cashReceipt = getArguments().getParcelable("cashReceipt");
        calledByApi = getArguments().getBoolean("hideSendReceiptButton");
    }

    @OnClick({R.id.layout_state, R.id.btn_send_receipt, R.id.btn_print_receipt})
    public void onButton(View view) {
        switch (view.getId()) {
            case R.id.layout_state:
                finishWithResult();
                break;
            case R.id.btn_send_receipt:
                activity.shareReceipt();
                break;
            case R.id.btn_print_receipt:
                activity.printReceipt();
                break;
        }
    }

    /**
     * Always renders the approved state. The transaction's amount and currency code go through
     * DisplayFormatter, and the state label is upper-cased in the default locale.
     */
    private void showApprovedState() {
        price.setText(DisplayFormatter.formatPrice(transaction.getAmount(), transaction.getCurrencyCode()));

        priceLayout.setBackgroundColor(getResources().getColor(R.color.approved_state_price_layout_background));
        stateLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.state_layout_background_approved));
        progressBar.setVisibility(View.GONE);
        right.setVisibility(View.VISIBLE);
        state.setText(getString(R.string.transaction_state_approved).toUpperCase());
        receipt.setReceipt(cashReceipt);
    }

    private void finishWithResult() {
        // Does nothing while detached, since activity is then null.
        if (activity != null) {
            // For example, an API-started payment returns RESULT_OK with the transaction to the
            // caller, while a normal payment goes to the dashboard.
            if (calledByApi) {
                activity.returnApiResult(Activity.RESULT_OK, transaction);
            } else {
                activity.finishToDashboard();
            }
        }
    }
}
