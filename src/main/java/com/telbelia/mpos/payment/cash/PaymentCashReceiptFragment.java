/*
 * Shows the final receipt screen of a cash payment. newInstance stores a transaction, an optional
 * cash receipt and a title resource as arguments, and onCreateView reads them back to fill the
 * receipt and the price in an approved state. onCreate hands the same transaction to the host
 * activity, which must implement PaymentView. The click handlers forward printing, sharing and the
 * return to the dashboard to that activity.
 */
package com.telbelia.mpos.payment.cash;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.activity.PaymentView;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.ui.view.ReceiptView;
import com.telbelia.mpos.util.DisplayFormatter;

import securetrading.mpos.trust.R;

public class PaymentCashReceiptFragment extends TitledFragment {

   @BindView(R.id.receipt) ReceiptView receiptTextView;
   @BindView(R.id.btn_send_receipt) View sendButton;
   @BindView(R.id.btn_print_receipt) View printButton;
   @BindView(R.id.layout_state) View transactionStateLayout;
   @BindView(R.id.text_price) TextView priceTextView;

   @BindView(R.id.price_wrapper) View priceLayout;

   @BindView(R.id.lbl_state) TextView transactionState;
   @BindView(R.id.ico_pay_right) View transactionStateArrow;
   @BindView(R.id.loadingProgressBar) View transactionStateProgress;

   /**
    * Packs all three values into the arguments bundle so they survive re-creation of the fragment;
    * the keys must match those read in getTitleResId, onCreateView and onCreate.
    */
   public static PaymentCashReceiptFragment newInstance(Transaction transaction, TransactionReceipt cashReceipt, int title) {
      PaymentCashReceiptFragment fragment = new PaymentCashReceiptFragment();
      Bundle args = new Bundle();
      args.putParcelable("transaction", transaction);
      args.putParcelable("cash_receipt", cashReceipt);
      args.putInt("title", title);
      fragment.setArguments(args);
      return fragment;
   }

   /**
    * Redraws the options menu each time the screen resumes, using the support call below
    * ICE_CREAM_SANDWICH and the framework call otherwise.
    */
   @Override public void onResume() {
      super.onResume();
      BaseActivity activity = getBaseActivity();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         activity.supportInvalidateOptionsMenu();
      } else {
         activity.invalidateOptionsMenu();
      }
   }

   @Override public int getTitleResId() {
      // Falls back to the generic payment title when no "title" argument was stored.
      return getArguments().getInt("title", R.string.title_activity_payment);
   }

   @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_payment_cash_receipt, container, false);
      ButterKnife.bind(this, view);

      TransactionReceipt cashReceipt = getArguments().getParcelable("cash_receipt");
      // Without a cash receipt the receipt view is hidden and the send button keeps the visibility
      // the layout gives it, so only a present receipt makes the send button visible here.
      if (cashReceipt == null) {
         receiptTextView.setVisibility(View.GONE);
      } else {
         receiptTextView.setReceipt(cashReceipt);
         sendButton.setVisibility(View.VISIBLE);
      }

      Transaction transaction = getArguments().getParcelable("transaction");
      // The assert states the precondition that newInstance was given a transaction with a
      // currency code, which the price formatting below relies on.
      assert transaction != null && transaction.getCurrencyCode() != null;

      priceTextView.setText(DisplayFormatter.formatPrice(transaction.getAmount(), transaction.getCurrencyCode()));

      // The state bar is always drawn as approved, with the "done" label and the arrow shown and
      // the progress indicator hidden.
      ViewCompat.setBackground(transactionStateLayout, ContextCompat.getDrawable(getActivity(), R.drawable.state_layout_background_approved));
      priceLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.approved_state_price_layout_background));
      transactionState.setText(getString(R.string.done));
      transactionStateArrow.setVisibility(View.VISIBLE);
      transactionStateProgress.setVisibility(View.GONE);

      // The print button is made visible only when the app preferences report a configured
      // printer.
      if (AppPreferences.getInstance().isPrinterConfigured()) {
         printButton.setVisibility(View.VISIBLE);
      }

      return view;
   }

   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The cast requires the host activity to implement PaymentView and throws ClassCastException
      // otherwise.
      Transaction transaction = getArguments().getParcelable("transaction");

      ((PaymentView) getActivity()).setTransaction(transaction);
   }

   @OnClick(R.id.layout_state) public void onConfirm() {
      PaymentView activity = (PaymentView) getActivity();
      // The click is ignored when getActivity() returns null.
      if (activity == null) {
         return;
      }

      activity.finishToDashboard();
   }

   @OnClick(R.id.btn_print_receipt) public void onPrint() {
      PaymentView activity = (PaymentView) getActivity();
      if (activity != null) {
         activity.printReceipt();
      }
   }

   @OnClick(R.id.btn_send_receipt) public void onSend() {
      PaymentView activity = (PaymentView) getActivity();
      if (activity != null) {
         activity.shareReceipt();
      }
   }

}
