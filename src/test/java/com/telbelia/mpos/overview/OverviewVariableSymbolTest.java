/*
 * Opens the overview for a sale of 100 with cash as the only activated method and inspects it. One
 * test checks two things: that the accounts row is hidden when the profile lacks account-list
 * support, and that the visible payment buttons are exactly one cash button. The other fills only
 * the first variable-symbol field and taps cash. It then checks that no explicit screen starts and
 * that the required-field error appears on the confirmation field alone. Both tests build their
 * screen through openCashOverview, which returns the activity once the looper has been drained.
 */
package com.telbelia.mpos.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * The overview's rows and payment buttons, and its variable symbol and double check as a payment
 * button checks them.
 */
@RunWith(RobolectricTestRunner.class)
public class OverviewVariableSymbolTest {

    /**
     * Drains the main looper twenty times, since a single idle can leave tasks that earlier tasks
     * posted.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The overview of a sale of 100 with cash as the only payment method. */
    private static Activity openCashOverview() {
        Context context = RuntimeEnvironment.getApplication();
        // The default currency is only set when none is stored yet. The profile's first currency
        // is used both here and for the request amount, so the two agree.
        CurrencyPrefs.setDefaultCurrencyIfUnset(SmartPosApp.getProfile().getCurrencies().get(0));
        AppPreferences.getInstance().setCashActivated(true);
        TransactionRequest request = new TransactionRequest(XPayTransactionType.SALE,
                GoogleAnalyticsEvents.PaymentType.QUICK_SALE, null, Collections.emptySet());
        request.setAmountAndCurrency(new BigDecimal("100"), SmartPosApp.getProfile().getCurrencies().get(0));
        Activity overview = Robolectric.buildActivity(NewOverviewActivity.class, NewOverviewActivity.createIntent(context,
                new TransactionOptions.TransactionOptionsBuilder().withTransactionRequest(request)
                        .withTransactionType(XPayTransactionType.SALE).build())).setup().get();
        // Idling before returning means callers see the overview after its posted start-up work
        // has run.
        idle();
        return overview;
    }

    @Test
    public void withoutAccountsSupportNoAccountsRowAndOneButtonPerMethod() {
        Activity overview = openCashOverview();
        // Guards the precondition: if the profile supported account lists, a hidden accounts row
        // would not be the case this test means to check.
        assertFalse(SmartPosApp.getProfile().accountsListSupported);
        assertFalse(overview.findViewById(R.id.accounts_layout).isShown());
        // Labels are collected in slot order from visible buttons only, so comparing against a
        // one-item list also fails if a second method's button appears.
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.btn_pay_1, R.id.btn_pay_2, R.id.btn_pay_3}) {
            Button button = overview.findViewById(id);
            if (button.isShown()) {
                shown.add(button.getText().toString());
            }
        }
        assertEquals(Collections.singletonList(overview.getString(R.string.btn_title_pay_by_cash)), shown);
    }

    @Test
    public void unconfirmedSymbolIsReportedOnTheConfirmationFieldAndNoPaymentStarts() {
        Context context = RuntimeEnvironment.getApplication();
        Activity overview = openCashOverview();
        EditText first = overview.findViewById(R.id.editVariableSymbol);
        EditText second = overview.findViewById(R.id.editDoubleCheckVariableSymbol);
        // Only the first field gets a value. The confirmation stays empty, which is the mismatch
        // the cash tap must reject.
        first.setText("1234567890");
        idle();

        for (int id : new int[]{R.id.btn_pay_1, R.id.btn_pay_2, R.id.btn_pay_3}) {
            Button button = overview.findViewById(id);
            // Tapping only the visible button labelled for cash keeps the check independent of
            // which slot holds it.
            if (button.isShown() && button.getText().toString().equals(context.getString(R.string.btn_title_pay_by_cash))) {
                button.performClick();
            }
        }
        idle();

        for (Intent started; (started = shadowOf(overview).getNextStartedActivity()) != null; ) {
            assertNull("no payment screen may start: " + started, started.getComponent());
        }
        // The error must sit only on the confirmation field. String.valueOf turns a missing error
        // into the text "null", so the comparison below fails instead of throwing.
        assertNull(first.getError());
        assertEquals(context.getString(R.string.required_field), String.valueOf(second.getError()));
        // The accounts field must stay without an error, showing the symbol check is what stopped
        // the payment.
        assertNull(((EditText) overview.findViewById(R.id.text_account)).getError());
    }
}
