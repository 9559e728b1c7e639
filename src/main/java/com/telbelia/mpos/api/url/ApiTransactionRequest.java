/*
 * Base for a parsed URL-API payment request. It keeps the TransactionRequest and the source Uri,
 * and subclasses supply the intents, title and terminal needs for their kind of request. A
 * subclass may throw CannotStartTransactionNowException when the transaction cannot begin. That
 * exception carries a dialog and a busy flag, and parcels itself so TerminalBusyFragment can keep
 * it in its arguments. It comes back to the caller's request code, 445 in ApiRequestActivity, once
 * the dialog is confirmed.
 */
package com.telbelia.mpos.api.url;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.dialog.DialogBuilder;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

public abstract class ApiTransactionRequest {

    private final TransactionRequest transactionData;

    private final Uri uri;

    ApiTransactionRequest(TransactionRequest transactionData, Uri uri) {
        this.transactionData = transactionData;
        this.uri = uri;
    }

    Uri getUri() {
        return uri;
    }

    abstract boolean showsOverview();

    abstract Intent buildIntent(Context context);

    abstract Intent buildIntentForTransaction(Context context, Transaction transaction) throws CannotStartTransactionNowException;

    abstract boolean requiresTerminal();

    abstract Transaction createTransaction(Context context) throws ApiException;

    abstract int getTitleResId();

    XPayTransactionType getTransactionType() {
        return transactionData.type;
    }

    TransactionRequest getTransactionParams() {
        return transactionData;
    }

    boolean hasReference() {
        // A variable symbol that StringUtils.isEmpty rejects counts as no reference.
        return !StringUtils.isEmpty(transactionData.getVariableSymbol());
    }

    /**
     * Call this only after hasReference returns true. With assertions disabled, a null variable symbol is
     * returned unchanged.
     */
    String getReference() {
        String variableSymbol = transactionData.getVariableSymbol();
        assert variableSymbol != null;
        return variableSymbol;
    }

    public boolean isRefund() {
        BigDecimal amount = transactionData.getAmount();
        // A null amount is not a refund, and only a strictly negative amount is: -5.00 gives true
        // and 0 gives false.
        return amount != null && amount.compareTo(BigDecimal.ZERO) < 0;
    }

    BigDecimal getAmount() {
        return transactionData.getAmount();
    }

    XPayCurrency getCurrency() {
        return transactionData.getCurrency();
    }

    /**
     * Parcelable so it can be stored in fragment arguments. isValid reports the terminal-busy
     * flag, which bailOutWithError passes on as includeResult.
     */
    static class CannotStartTransactionNowException extends Exception implements Parcelable, Checkable {

        final DialogBuilder dialogToShow;

        private final boolean terminalBusy;

        CannotStartTransactionNowException(boolean terminalBusy, DialogBuilder dialog) {
            super("CannotStartTransactionNowException, busy=" + terminalBusy);
            this.terminalBusy = terminalBusy;
            this.dialogToShow = dialog;
        }

        CannotStartTransactionNowException(Parcel parcel) {
            // Reads fields in the same order that writeToParcel writes them: the dialog builder,
            // then the busy byte. The implicit no-argument super call leaves the message null,
            // which is why toString is overridden to still show the busy flag.
            this.dialogToShow = parcel.readParcelable(DialogBuilder.class.getClassLoader());
            this.terminalBusy = parcel.readByte() != 0;
        }

        public static final Creator<CannotStartTransactionNowException> CREATOR = new Creator<CannotStartTransactionNowException>() {
            @Override
            public CannotStartTransactionNowException createFromParcel(Parcel in) {
                return new CannotStartTransactionNowException(in);
            }

            @Override
            public CannotStartTransactionNowException[] newArray(int size) {
                return new CannotStartTransactionNowException[size];
            }
        };

        @Override
        public boolean isValid() {
            return terminalBusy;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(dialogToShow, flags);
            dest.writeByte((byte) (terminalBusy ? 1 : 0));
        }

        @Override
        public String toString() {
            return "CannotStartTransactionNowException, busy=" + isValid();
        }

        public void showDialog(BaseActivity baseActivity, int requestCode) {
            // The dialog must be a MessageDialogBuilder, or the cast throws. Its OK button gets
            // code 555849880 so the press reaches TerminalBusyFragment's handler. The button is
            // set before the exception goes into the fragment's arguments.
            ActionDialog.MessageDialogBuilder message = (ActionDialog.MessageDialogBuilder) this.dialogToShow;
            message.setPositiveButton(android.R.string.ok, 555849880)
                .setCancelable(false);
            Fragment fragment = TerminalBusyFragment.newInstance(requestCode, this);
            // The fragment is added without a container or tag, so it is not placed in any layout
            // and only drives the dialog.
            baseActivity.getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
        }
    }

    /**
     * Shows the dialog of a {@link CannotStartTransactionNowException} and hands the exception back to the activity
     * once the dialog's button is pressed.
     */
    public static class TerminalBusyFragment extends TitledFragment implements Handler.Callback {

        /**
         * Receives the dialog's OK press; the fragment registers this handler with the activity
         * under code 555849880.
         */
        private final Handler handler = new Handler(this);

        private CannotStartTransactionNowException exception;

        @Override
        public int getTitleResId() {
            return R.string.close_batch;
        }

        static TerminalBusyFragment newInstance(int activityStopWaitingForTerminal, CannotStartTransactionNowException exception) {
            TerminalBusyFragment fragment = new TerminalBusyFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("activityStopWaitingForTerminal", activityStopWaitingForTerminal);
            arguments.putParcelable("exception", exception);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            exception = getArguments().getParcelable("exception");
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Registers the handler before showing the dialog, so the button's message has a
            // receiver. This runs again whenever the activity is recreated.
            getBaseActivity().onMessage(handler.obtainMessage(555849880));
            getBaseActivity().showDialog(exception.dialogToShow.build());
        }

        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 555849880) {
                // The request code given at creation, 445 from ApiRequestActivity, goes back to
                // the activity together with the exception. Other message codes are left unhandled
                // by returning false.
                int activityStopWaitingForTerminal = getArguments().getInt("activityStopWaitingForTerminal");
                getBaseActivity().deliverResult(activityStopWaitingForTerminal, exception);
                return true;
            }
            return false;
        }
    }
}
