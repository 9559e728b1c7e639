/*
 * Observable state of the reversal screen. initialize finds the transaction to reverse through the
 * ReverseController. tryReverse checks the card terminal, has the reversal transaction created and
 * stored, and notifies listeners; createResultIntent then hands that reversal over once, as an
 * intent built by the controller. Failures set a dialog that listeners take with takeDialog, and
 * only params, transaction and reversedTransaction survive parceling, so initialize must run after
 * a restore before anything else.
 */
package com.telbelia.mpos.reversal;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.telbelia.mpos.app.ObservableModel;
import com.telbelia.mpos.dashboard.DefaultDialogProvider;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.ExternalDeviceMonitor;
import com.telbelia.mpos.helpers.TerminalTransactionFactory;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

final class ReverseModel extends ObservableModel {

    private static final String logTag = Log2.shortTagOf(ReverseModel.class);
    public static final Parcelable.Creator<ReverseModel> CREATOR = new Parcelable.Creator<ReverseModel>() {
        @Override
        public ReverseModel createFromParcel(Parcel in) {
            return new ReverseModel(in);
        }

        @Override
        public ReverseModel[] newArray(int size) {
            return new ReverseModel[size];
        }
    };

    /**
     * Not parceled: context, helper and controller are set again by initialize, the repository is
     * rebuilt on demand, and any pending dialog is lost.
     */
    private Context context;
    private AppCompatDialogFragment dialog;
    private DefaultDialogProvider helper;
    private ReverseParams params;
    private ReverseController controller;
    private TransactionProvider transactionRepository;
    private Transaction transaction;
    private Transaction reversedTransaction;

    ReverseModel() {
    }

    private ReverseModel(Parcel in) {
        // Read order must match writeToParcel: params, then transaction, then reversedTransaction.
        params = in.readParcelable(ReverseParams.class.getClassLoader());
        transaction = in.readParcelable(Transaction.class.getClassLoader());
        reversedTransaction = in.readParcelable(Transaction.class.getClassLoader());
    }

    private TransactionProvider getTransactionRepository() {
        if (transactionRepository == null) {
            transactionRepository = new TransactionProvider(context);
        }
        return transactionRepository;
    }

    private boolean performReversal() {
        try {
            assert transaction != null && transaction.getCurrencyCode() != null;
            // The request takes the original amount and currency before the reversal is created,
            // so the intent built later carries them.
            params.getTransactionRequest().setAmountAndCurrency(transaction.getAmount(), transaction.getCurrencyCode());
            Transaction trx = TerminalTransactionFactory.getInstance().createReversal(transaction);
            // The original is saved before the reversal row is created, and the new reversal is
            // kept only after both calls return.
            getTransactionRepository().update(transaction);
            getTransactionRepository().create(trx);
            reversedTransaction = trx;
            return true;
        } catch (ArithmeticException e) {
            // An ArithmeticException from these steps becomes the price-too-big dialog, and
            // reversedTransaction is not assigned.
            showPriceTooBig();
            return false;
        }
    }

    private void showTerminalNotConnected() {
        Log2.warn(logTag, "Terminal is not connected, unable to start reverse transaction action!");
        dialog = helper.notConnectedDialog(context).build();
    }

    private void showTerminalBusy() {
        Log2.warn(logTag, "Terminal is busy, unable to start reverse transaction action!");
        dialog = ActionDialog.create(context.getString(R.string.terminal_busy),
                context.getString(R.string.terminal_busy_description), 0);
    }

    private void showPriceTooBig() {
        dialog = ActionDialog.create(context.getString(R.string.dialog_warning_title),
                context.getString(R.string.dialog_warning_price_too_big, DisplayFormatter.formatSampleNumber()), 0);
    }

    public ReverseModel getSelf() {
        return this;
    }

    public void initialize(
            boolean firstStart,
            Context context,
            ReverseParams params,
            ReverseController reverseController) {
        this.context = context;
        this.controller = reverseController;
        helper = new DefaultDialogProvider();
        // On a restart params and transaction are already restored from the parcel, so the lookup
        // is not repeated and the passed params are ignored.
        if (!firstStart) {
            return;
        }
        this.params = params;
        this.transaction = controller.findTransaction(getTransactionRepository());
    }

    @Override
    public ObservableModel snapshot() {
        // Returns this same instance, so listeners see the live model rather than a copy.
        return getSelf();
    }

    boolean isCalledByApi() {
        return params.isCalledByApi();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    Intent createResultIntent() {
        if (transaction == null) {
            throw new IllegalStateException("No transaction to reverse exists. Check with #hasTransactionForReverse() first");
        }
        if (reversedTransaction == null) {
            throw new IllegalStateException("Transaction is null. This method can only be called when #onConfirm() returns true");
        }
        // The reversal is cleared before the intent is built, so a second call throws until
        // tryReverse succeeds again.
        Transaction trx = reversedTransaction;
        reversedTransaction = null;
        return controller.createIntent(context, transaction, trx, params.getTransactionRequest());
    }

    boolean tryReverse() {
        boolean success ;
        // Only card reversals need the external terminal: not connected and busy each set a dialog
        // and fall through to the failure path.
        if (params.getPaymentMethod() == PaymentMethodEnum.CARD) {
            if (ExternalDeviceMonitor.getInstance().getExternalDeviceState().status != XPayExternalDeviceStatus.CONNECTED) {
                showTerminalNotConnected();
            } else if (ExternalDeviceMonitor.getInstance().isTerminalBusy()) {
                showTerminalBusy();
            } else {
                success = performReversal();
                if (success) {
                    notifyListeners();
                    return true;
                }
            }
        } else {
            success = performReversal();
            if (success) {
                notifyListeners();
                return true;
            }
        }
        // Failure clears any earlier reversal and still notifies, so the fragment shows the dialog
        // set above.
        reversedTransaction = null;
        notifyListeners();
        return false;
    }

    boolean hasDialog() {
        return dialog != null;
    }

    /**
     * Returns the dialog and clears it, so each dialog is handed out once.
     */
    AppCompatDialogFragment takeDialog() {
        if (dialog == null) {
            throw new IllegalStateException("No dialog set. Check with #hasDialog()");
        }
        final AppCompatDialogFragment d = dialog;
        this.dialog = null;
        return d;
    }

    boolean hasTransaction() {
        return transaction != null;
    }

    /**
     * getAmount, getCurrency and getTransactionLabel all throw when hasTransaction is false, so
     * callers check it first, as onChanged does.
     */
    BigDecimal getAmount() {
        if (transaction == null) {
            throw new IllegalStateException("No transaction to reverse exists. Check with #hasTransactionForReverse() first");
        }
        final BigDecimal totalAmount = transaction.getTotalAmount();
        assert totalAmount != null;
        return totalAmount;
    }

    XPayCurrency getCurrency() {
        if (transaction == null) {
            throw new IllegalStateException("No transaction to reverse exists. Check with #hasTransactionForReverse() first");
        }
        final XPayCurrency currencyCode = transaction.getCurrencyCode();
        assert currencyCode != null;
        return currencyCode;
    }

    String getTransactionLabel() {
        if (transaction == null) {
            throw new IllegalStateException("No transaction to reverse exists. Check with #hasTransactionForReverse() first");
        }
        return controller.getReversalId(transaction);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here defines the order in which the private constructor reads them back.
        dest.writeParcelable(params, flags);
        dest.writeParcelable(transaction, flags);
        dest.writeParcelable(reversedTransaction, flags);
    }
}
