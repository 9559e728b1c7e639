/*
 * Hosts the cash refund flow for one stored transaction. On first setup it loads the transaction
 * by the id in the intent, sets its amount to the VAT total of the selected payment config and
 * saves it. It then attaches a ReturnCashController fragment under a fixed tag, which getFragment
 * and findReturnCashController both look up, so child fragments reach the same controller.
 * Receipts reported through PaymentView switch to a receipt fragment, and back and home actions go
 * through a TransactionCancelHandler. When the activity finishes, it deletes its transaction if
 * the stored copy is no longer pending.
 */
package com.telbelia.mpos.payment.cash;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.controller.TransactionCancelHandler;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.BasePaymentActivity;
import com.telbelia.mpos.payment.PaymentFragmentProvider;
import com.telbelia.mpos.ui.activity.PaymentView;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.ui.fragment.MessageBusFragment;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.sdk.mpos.XPayTransactionState;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

/**
 * Activity for return of cash.
 */
@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SALE_CASH)
public class PaymentCashActivity extends BasePaymentActivity implements PaymentFragmentProvider, PaymentView {

    TitledFragment fragment;

    CashReceiptAmounts transactionRequest;
    private TransactionCancelHandler backController;

    private TransactionProvider transactionRepository;

    private TransactionProvider getRepository() {
        if (transactionRepository == null) {
            transactionRepository = new TransactionProvider(this);
        }
        return transactionRepository;
    }

    private ReturnCashController returnCashController;
    private PaymentView.PaymentListener backHandler;

    @Override
    protected Object resolveFragment(Object fragment) {
        if (fragment != null) {
            this.fragment = (TitledFragment) fragment;
        }
        return null;
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        // The cancel handler is not saved, so it is rebuilt on every setup, including after
        // recreation.
        backController = new TransactionCancelHandler.BackCancelHandler(this);
        super.onSetupState(savedInstanceState);
        if (savedInstanceState == null) {
            // A missing transactionIdDb extra yields -1.
            final int transactionId = getIntent().getIntExtra("transactionIdDb", -1);
            Transaction transaction = getRepository().findById(transactionId);
            setTransaction(transaction);
        }
        // transactionRequest is read from the intent only while it is still null, and the intent
        // must carry transaction_request.
        if (transactionRequest == null) {
            TransactionRequest extractedTransactionRequest = getIntent().getParcelableExtra("transaction_request");
            assert extractedTransactionRequest != null;
            transactionRequest = extractedTransactionRequest.getSelectedPaymentConfig();
        }

        // The amount is set and persisted only on first creation, so a recreated activity does not
        // write it again.
        if (savedInstanceState == null) {
            BigDecimal vatTotal = transactionRequest.getVatTotal();
            getTransaction().setAmount(vatTotal);
            getRepository().update(getTransaction());

        }
        // An existing controller is reused by tag, so it survives recreation. A new one is added
        // under the same tag that findReturnCashController looks up.
        returnCashController = findReturnCashController();
        if (returnCashController == null) {
            returnCashController = ReturnCashController.newInstance(getTransaction(), transactionRequest, getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(returnCashController, "returnCashController").commit();
        }
    }

    @Override
    public MessageBusFragment getFragment() {
        return findReturnCashController();
    }

    private void showReceiptScreen(TransactionReceipt receipt) {
        // The receipt screen's title is read from the controller's arguments rather than from this
        // activity's intent.
        showTitledFragment(PaymentCashReceiptFragment.newInstance(getTransaction(), receipt, returnCashController.getArguments().getInt("title")));
        GoogleAnalyticsScreen.Screen.SALE_RESULT_STATE.sendScreen(this);
    }

    @Override
    public void showReceipt(TransactionReceipt receipt) {
        super.showReceipt(receipt);
        // When a receipt is given, its transaction replaces the current one before the receipt
        // screen is built. A null receipt still opens the screen, using the current transaction.
        if (receipt != null) {
            setTransaction(receipt.getTransaction());
        }
        showReceiptScreen(receipt);
    }

    @Override
    public void showTitledFragment(TitledFragment fragment) {
        super.showTitledFragment(fragment);
        this.fragment = fragment;
    }

    @Override
    public void onBackPressed() {
        // A PaymentListener, when one is set and a transaction exists, is confirmed first. The
        // cancel handler runs in every case.
        if (backHandler != null && getTransaction() != null) {
            backHandler.onConfirm();
        }
        backController.onTransactionCancelled(getTransaction());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fiscalization menu appears only for an APPROVED transaction that has no receipts.
        if (getScreen()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.fiscalization_receipt, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button runs the listener's cancel and then the handler's back action.
                // Items not listed are still reported as handled without doing anything.
                startLocationUpdates();
                return true;
            case R.id.fiscalization_warning:
                showReceiptWarning();
                return true;
            default:
                return true;
        }
    }

    private boolean getScreen() {
        return getTransaction().getReceipts().size() == 0 && XPayTransactionState.APPROVED.equals(getTransaction().getState());
    }

    private void startLocationUpdates() {
        if (backHandler != null && getTransaction() != null) {
            backHandler.onCancel();
        }
        backController.onBackPressed(getTransaction());
    }

    private void showReceiptWarning() {
        showDialog(ActionDialog.create(
                getString(R.string.dialog_warning_title),
                getString(R.string.warning_message_cannot_show_receipt),
                0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("transaction", getTransaction());
    }

    @Override
    public void onStop() {
        // Cleanup only happens on a real finish, not a configuration change. The transaction is
        // reloaded so the decision uses its stored state: a pending one is kept and any other is
        // deleted.
        if (getTransaction() != null && !isChangingConfigurations() && isFinishing()) {
            Transaction transaction = getRepository().findById(getTransaction().getId());
            if (transaction != null && !transaction.isPending()) {
                getRepository().delete(getTransaction());
            }
        }
        super.onStop();
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public void finishPayment() {
        // Calls the base back behaviour directly, bypassing this class's onBackPressed and its
        // cancel handling.
        super.onBackPressed();
    }

    @Override
    public void finishToDashboard() {
        // Pops every back-stack entry, then starts DashboardActivity with CLEAR_TOP so any
        // activities above an existing dashboard are closed.
        getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The controller is looked up by tag once and then cached; before it has been added, this
     * returns null.
     */
    public ReturnCashController findReturnCashController() {
        if (returnCashController == null) {
            returnCashController = (ReturnCashController)getSupportFragmentManager().findFragmentByTag("returnCashController");
        }
        return returnCashController;
    }
}
