package com.telbelia.mpos.payment.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.TestDatabase;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Collections;

import securetrading.mpos.trust.R;

/** A cash sale as the overview starts it: amount to pay, cash received, change, stored payment, receipt PDF. */
@RunWith(RobolectricTestRunner.class)
public class CashPaymentTest {

    private Context context;
    private XPayCurrency currency;

    @Before
    public void setUp() {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        currency = SmartPosApp.getProfile().getCurrencies().get(0);
        CurrencyPrefs.setDefaultCurrencyIfUnset(currency);
        AppPreferences.getInstance().setCashActivated(true);
    }

    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent startCashPaymentFromOverview(BigDecimal amount) {
        TransactionRequest request = new TransactionRequest(XPayTransactionType.SALE,
                GoogleAnalyticsEvents.PaymentType.QUICK_SALE, null, Collections.emptySet());
        request.setAmountAndCurrency(amount, currency);
        TransactionOptions options = new TransactionOptions.TransactionOptionsBuilder()
                .withTransactionRequest(request)
                .withTransactionType(XPayTransactionType.SALE)
                .build();
        Activity overview = Robolectric.buildActivity(NewOverviewActivity.class,
                NewOverviewActivity.createIntent(context, options)).setup().get();
        idle();
        // the variable symbol, typed twice as the double check asks
        ((EditText) overview.findViewById(R.id.editVariableSymbol)).setText("1234567890");
        ((EditText) overview.findViewById(R.id.editDoubleCheckVariableSymbol)).setText("1234567890");
        idle();
        Button cash = null;
        for (int id : new int[]{R.id.btn_pay_1, R.id.btn_pay_2, R.id.btn_pay_3}) {
            Button button = overview.findViewById(id);
            if (button.isShown() && button.getText().toString().equals(context.getString(R.string.btn_title_pay_by_cash))) {
                cash = button;
            }
        }
        assertNotNull("no cash button on the overview", cash);
        cash.performClick();
        idle();
        Intent started = shadowOf(overview).getNextStartedActivity();
        assertNotNull("the overview started no payment screen", started);
        while (started != null && started.getComponent() == null) {
            System.out.println("STARTED " + started);
            started = shadowOf(overview).getNextStartedActivity();
        }
        assertEquals(PaymentCashActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void cashReceivedGivesChangeAndStoresTheApprovedPayment() {
        Intent intent = startCashPaymentFromOverview(new BigDecimal("12.50"));
        int id = intent.getIntExtra("transactionIdDb", -1);
        Transaction created = new TransactionProvider(context).findById(id);
        // cash is rounded to the currency's smallest coin: 12.50 CZK is paid as 13
        assertEquals(XPayCurrency.CZK, currency);
        assertEquals(0, new BigDecimal("13").compareTo(created.getAmount()));

        Activity payment = Robolectric.buildActivity(PaymentCashActivity.class, intent).setup().get();
        idle();
        EditText received = payment.findViewById(R.id.amount_received_edit_text);
        received.setText("20");
        idle();
        TextView change = payment.findViewById(R.id.return_amount_text);
        assertTrue(change.getText().toString(), change.getText().toString().matches("7([.,]00)? CZK"));

        payment.findViewById(R.id.btn_confirm).performClick();
        idle();
        Transaction stored = new TransactionProvider(context).findById(id);
        assertEquals(XPayTransactionState.APPROVED, stored.getState());
        assertEquals(0, new BigDecimal("13").compareTo(stored.getAmount()));

        // the cash receipt, exported as a PDF to share
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        payment.findViewById(R.id.btn_send_receipt).performClick();
        String noMailApp = context.getString(R.string.error_no_email_client_found);
        for (int i = 0; i < 50 && !noMailApp.equals(String.valueOf(ShadowToast.getTextOfLatestToast())); i++) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // the PDF was written; this machine has no e-mail app to share it with
        assertEquals(noMailApp, String.valueOf(ShadowToast.getTextOfLatestToast()));
    }
}
