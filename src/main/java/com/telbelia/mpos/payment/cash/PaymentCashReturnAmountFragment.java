/*
 * Lets the cashier enter the cash received for a payment, either by typing an amount or by tapping
 * bank note and coin buttons built from the currency's denominations, and shows the change to give
 * back. The amounts and their state live in a ReturnCashController supplied by the host activity;
 * the fragment forwards input to it and displays the CashReceiptState it returns. Setup depends on
 * lifecycle order: onAttach loads the transaction and its currency, onCreate builds the rounding
 * config from that currency, onCreateView uses its scale, and onActivityCreated builds the note
 * grid and attaches the amount listener. Confirm builds the receipt and asks the activity to show
 * it, or shows the dialog carried by NotEnoughException.
 */
package com.telbelia.mpos.payment.cash;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.CurrencyDenominations;
import com.telbelia.mpos.model.CashReceiptState;
import com.telbelia.mpos.model.rounding.Rounding;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentFragmentProvider;
import com.telbelia.mpos.ui.activity.PaymentView;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.ui.view.BankNoteView;
import com.telbelia.mpos.ui.view.decimal_input.AmountEditText;
import com.telbelia.mpos.ui.view.decimal_input.DecimalInputEditText;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayCurrency;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import securetrading.mpos.trust.R;

public class PaymentCashReturnAmountFragment extends TitledFragment implements View.OnClickListener {

   @BindView(R.id.amount_text) TextView totalAmount;
   @BindView(R.id.amount_received_edit_text) AmountEditText amountReceived;
   @BindView(R.id.currency) TextView currency;
   @BindView(R.id.return_amount_text) TextView amountToReturn;
   @BindView(R.id.nominals) TableLayout notesLayout;

   /**
    * Obtained from the host activity through PaymentFragmentProvider.getFragment(); every amount
    * change goes through it.
    */
   private ReturnCashController controller;

   private boolean calledByApi;

   /**
    * The last received amount handled, saved across re-creation so the watcher can skip
    * notifications that carry an unchanged value.
    */
   private BigDecimal lastAmount;

   private AmountWatcher amountWatcher;

   private XPayCurrency payCurrency;

   private Rounding currencyConfig;
   private TransactionProvider transactionProvider;

   /**
    * Reacts to typed amounts. The updating flag suppresses callbacks fired while the fragment
    * writes to the views itself, so those writes do not loop back into the controller.
    */
   private class AmountWatcher implements DecimalInputEditText.OnAmountChangedListener {

      private boolean updating;

      @Override
      public void onAmountChanged(BigDecimal amount) {
         if (updating) {
            return;
         }
         BigDecimal actualAmount = amount == null ? BigDecimal.ZERO : amount;
         // compareTo is used instead of equals, so 5 and 5.00 count as the same amount and do not
         // trigger a recalculation.
         if (lastAmount == null || lastAmount.compareTo(actualAmount) != 0) {
            lastAmount = amount;
            String amountText = actualAmount.toPlainString();
            // The controller parses the plain text and returns the new state, including the change
            // to return.
            CashReceiptState model = controller.setAmountFromText(amountText);
            amountWatcher.setUpdating(true);
            amountToReturn.setText(formatAmount(model.getToReturn()));
            amountWatcher.setUpdating(false);
         }
      }

      void setUpdating(boolean updating) {
         this.updating = updating;
      }
   }

   private String formatAmount(BigDecimal amount) {
      // Formats with the currency's configured number of fraction digits, so currencyConfig must
      // be set before the first call.
      return DisplayFormatter.formatPriceWithDigits(amount, payCurrency, currencyConfig.getScale());
   }

   private void updateReturnAmount(CashReceiptState model) {
      amountWatcher.setUpdating(true);
      amountToReturn.setText(formatAmount(model.getToReturn()));
      // Rounds the received total to the currency's scale before writing it back to the input.
      BigDecimal roundedReceivedAmount = currencyConfig.round(model.getReceived());
      // Leaves the input alone while its text ends with the decimal separator, so a user halfway
      // through typing "5." keeps the separator.
      if (!amountReceived.getText().toString().endsWith("" + amountReceived.getDecimalSeparator())) {
         // For amounts below ten that show a decimal part, the cursor goes three characters before
         // the end; for "5.00", of length 4, it lands at index 1, right after the integer digit.
         if (roundedReceivedAmount.compareTo(BigDecimal.TEN) < 0) {
            amountReceived.setAmount(roundedReceivedAmount);
            if (hasDecimalSeparator(amountReceived.getText().toString())) {
               amountReceived.setSelection(amountReceived.length() - 3);
            }
         } else {
            amountReceived.setAmount(roundedReceivedAmount);
         }
      }
      amountWatcher.setUpdating(false);
   }

   private boolean hasDecimalSeparator(String amountText) {
      // Checks both characters because the displayed format may use either a dot or a comma as
      // separator.
      return amountText.contains(".") || amountText.contains(",");
   }

   @Override
   public int getTitleResId() {
      return R.string.title_activity_payment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_payment_cash_return, container, false);
      ButterKnife.bind(this, view);

      // Only currencies with a scale above zero switch the field to decimal input; otherwise the
      // input type from the layout stays.
      if (currencyConfig.getScale() > 0) {
         amountReceived.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      }
      return view;
   }

   @Override public void onAttach(Context context) {
      super.onAttach(context);
      // The transaction is reloaded from the database by its row id, and its currency must be read
      // here because onCreate needs it.
      int idDb = getArguments().getInt("transactionIdDb");
      Transaction transactionResult = getTransactionProvider().findById(idDb);
      payCurrency = transactionResult.getCurrencyCode();
      ((PaymentView) context).setTransaction(transactionResult);
   }

  @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (savedInstanceState == null) {
         // On a fresh start the API flag comes from the activity; after re-creation the flag and
         // lastAmount come from the saved state.
         calledByApi = ((PaymentView)getActivity()).isCalledByApi();
      } else {
         calledByApi = savedInstanceState.getBoolean("called_by_api");
         lastAmount = (BigDecimal) savedInstanceState.getSerializable("lastAmount");
      }

      controller = (ReturnCashController) ((PaymentFragmentProvider)getActivity()).getFragment();
      // Depends on payCurrency having been set in onAttach, which runs before onCreate.
      currencyConfig = CurrencyDenominations.getInstance().createDenominationSet(payCurrency);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      TransactionRequest transactionRequest = getArguments().getParcelable("transaction_request");
      assert transactionRequest != null;
      BigDecimal amount = transactionRequest.getSelectedPaymentConfig().getVatTotal();
      totalAmount.setText(formatAmount(amount));

      LayoutInflater inflater = LayoutInflater.from(getActivity());
      // Denominations come from the controller, and an empty array hides the note grid entirely.
      BigDecimal[] notes = controller.getCurrencyDenominations(payCurrency);

      if (notes.length == 0) {
         notesLayout.setVisibility(View.GONE);
      } else {
         // Notes fill rows of notesPerRow. A row is added when the next one starts and the last
         // row after the loop, so with 3 per row and 7 notes the rows hold 3, 3 and 1.
         int notesPerRow = getResources().getInteger(R.integer.return_notes_columns);
         TableRow row = null;
         for (int i = 0; i < notes.length; i++) {
            if (i % notesPerRow == 0) {
               if (row != null) {
                  notesLayout.addView(row, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
               }
               row = new TableRow(getActivity());
            }
            BigDecimal value = notes[i];
            BankNoteView note = (BankNoteView) inflater.inflate(R.layout.payment_note_coin_layout, row, false);
            // The fragment handles each note's click itself, in the NO_ID branch of onClick.
            note.setOnClickListener(this);
            note.setAmount(value, payCurrency);
            assert row != null;
            row.addView(note);
         }
         notesLayout.addView(row, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
      }

      XPayCurrency currencyCode = XPayCurrency.fromValue(payCurrency.getValue());
      currency.setText(String.format(" %s", currencyCode.name()));

      CashReceiptState model = controller.getModel();

      // Clones the shared format before limiting its fraction digits to the currency scale, so the
      // shared instance stays unchanged.
      DecimalFormat format = (DecimalFormat) DisplayFormatter.getAmountFormat().clone();
      format.setMaximumFractionDigits(currencyConfig.getScale());
      amountReceived.setNumberFormat(format);

      amountReceived.setAmount(model.getReceived());
      amountToReturn.setText(formatAmount(model.getToReturn()));
      amountWatcher = new AmountWatcher();
      // The listener is added later on the UI thread, after the initial amount has been written,
      // so that value does not reach the controller as typed input.
      amountReceived.post(new Runnable() {
         @Override
         public void run() {
            amountReceived.addAmountListener(amountWatcher);
         }
      });
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putBoolean("called_by_api", calledByApi);
      outState.putSerializable("lastAmount", lastAmount);
   }

   @Override
   @OnClick({R.id.btn_confirm, R.id.btn_cancel})
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.btn_confirm:
            try {
               // Throws NotEnoughException when the controller rejects the received amount; the
               // remaining steps are then skipped and the exception's dialog is shown.
               TransactionReceipt transactionReceipt = controller.buildTransactionReceipt(getTransactionProvider());
               // Hides the soft keyboard, then sends the cloud event, cancels printing and shows
               // the receipt, in that order.
               InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(amountReceived.getWindowToken(), 0);
               PaymentView paymentActivity = (PaymentView) getBaseActivity();
               controller.sendCloudEvent(paymentActivity);
               controller.cancelPrinting();
               paymentActivity.showReceipt(transactionReceipt);
            } catch (ReturnCashController.NotEnoughException e) {
               getComponent().showDialog(e.dialog);
            }
            break;
         case R.id.btn_cancel:
            if (getActivity() != null) {
               getActivity().onBackPressed();
            }
            break;
         case View.NO_ID:
            // bank note and coin views carry no id
            BigDecimal noteAmount = ((BankNoteView) v).getAmount();
            // Adds the tapped denomination to the received total. lastAmount is kept in step with
            // the new total, and updateReturnAmount writes it to the input while the watcher is
            // muted.
            CashReceiptState model = controller.addAmount(noteAmount);
            lastAmount = model.getReceived();
            updateReturnAmount(model);
            break;
         default:
            break;
      }
   }

   private TransactionProvider getTransactionProvider() {
      // The provider is created on first use and reused afterwards.
      if (transactionProvider == null) {
         transactionProvider = new TransactionProvider(getActivity());
      }
      return transactionProvider;
   }
}
