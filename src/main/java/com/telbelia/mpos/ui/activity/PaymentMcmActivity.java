/*
 * Hosts one payment flow: it starts with PaymentMcmFragment (or a retained fragment), swaps it for
 * PaymentMcmReceiptFragment when a receipt arrives, and routes back and home presses to the
 * PaymentListener, when one is set, and to a reversal cancel handler. On a fresh start the
 * transaction is loaded from the database by the transactionIdDb extra. When finishing, an API
 * caller receives a result code derived from the transaction state; otherwise finishToDashboard
 * returns to the dashboard.
 */
package com.telbelia.mpos.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.controller.TransactionCancelHandler;
import com.telbelia.mpos.dashboard.DashboardActivity;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.model.transaction.TransactionReceipt;
import com.telbelia.mpos.payment.BasePaymentActivity;
import com.telbelia.mpos.ui.fragment.PaymentMcmFragment;
import com.telbelia.mpos.ui.fragment.PaymentMcmReceiptFragment;
import com.telbelia.mpos.ui.fragment.TitledFragment;
import com.telbelia.sdk.mpos.XPayTransactionState;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.SALE_MASTER_PASS)
public class PaymentMcmActivity extends BasePaymentActivity implements PaymentView {

    /**
     * Fragment currently in the container, tracked so the receipt can replace it.
     */
    private TitledFragment currentFragment;

    private TransactionCancelHandler cancelHandler;
    private TransactionProvider transactionProvider;
    private PaymentListener listener;

    @Override
    protected Object resolveFragment(Object retainedFragment) {
        // A retained fragment is reused across recreation; otherwise the payment fragment starts
        // the flow.
        currentFragment = (retainedFragment != null) ? (TitledFragment) retainedFragment : new PaymentMcmFragment();
        return currentFragment;
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        super.onSetupState(savedInstanceState);

        // Recreated on every setup, including after restore.
        cancelHandler = new TransactionCancelHandler.ReversalCancelHandler(this);

        if (savedInstanceState == null) {
            // Only on a fresh start; the id falls back to 0 when the extra is absent.
            Integer transactionId = getIntent().getIntExtra("transactionIdDb", 0);
            setTransaction(getTransactionProvider().findById(transactionId));
        }
    }

    @Override
    public void showReceipt(TransactionReceipt transactionReceipt) {
        super.showReceipt(transactionReceipt);

        showReceiptScreen(transactionReceipt);
    }

    private void showReceiptScreen(TransactionReceipt transactionReceipt) {
        // The hide_share_button extra, default false, is forwarded to the receipt fragment.
        PaymentMcmReceiptFragment receiptFragment = PaymentMcmReceiptFragment.newInstance(getTransaction(), transactionReceipt,
                getIntent().getBooleanExtra("hide_share_button", false));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Removing first leaves the receipt fragment alone in the container.
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }
        transaction.add(fragmentContainer.getId(), receiptFragment, "receiptFragment").commit();
        currentFragment = receiptFragment;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity directly; the cancel handler
        // decides what happens.
        if (getTransaction() != null && listener != null) {
            listener.onConfirm();
        }
        cancelHandler.onTransactionCancelled(getTransaction());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            handleHomePressed();
        }
        // Consumes every menu item but acts only on the home button.
        return true;
    }

    private void handleHomePressed() {
        if (getTransaction() != null && listener != null) {
            listener.onCancel();
        }
        cancelHandler.onBackPressed(getTransaction());
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    public void finishPayment() {
        if (isCalledByApi()) {
            // APPROVED maps to RESULT_OK; any other state gives RESULT_FIRST_USER.
            int statusCode = (getTransaction().getState() == XPayTransactionState.APPROVED) ? RESULT_OK : RESULT_FIRST_USER;
            returnApiResult(statusCode, getTransaction());
        }
        // super.onBackPressed bypasses this class's override, so neither the listener nor the
        // cancel handler runs here.
        super.onBackPressed();
    }

    /**
     * When not called by API, clears the back stack and opens the dashboard. CLEAR_TOP removes
     * activities above an existing dashboard instance.
     */
    @Override
    public void finishToDashboard() {
        if (isCalledByApi()) {
            finishPayment();
        } else {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    public TransactionProvider getTransactionProvider() {
        // Created on first use and reused afterwards.
        if (transactionProvider == null) {
            transactionProvider = new TransactionProvider(this);
        }
        return transactionProvider;
    }
}
