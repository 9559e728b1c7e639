/*
 * Starts the calculator screens with the same intent extra the dashboard uses, clicks their
 * buttons, and follows what they start or show. Each click is followed by draining the main
 * looper, so the screen's reaction is complete before anything is checked. Amounts are read from
 * the TransactionOptions the overview intent carries, and refusals from the latest alert dialog.
 */
package com.telbelia.mpos.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.Collections;

import securetrading.mpos.trust.R;

/** The quick-sale and refund calculators as the dashboard opens them: keys typed, confirm, overview opened. */
@RunWith(RobolectricTestRunner.class)
public class QuickSaleCalculatorTest {

    @Before
    public void setUp() {
        // The first currency of the loaded profile becomes the default when none is set, and the
        // first test expects the request to carry it.
        CurrencyPrefs.setDefaultCurrencyIfUnset(SmartPosApp.getProfile().getCurrencies().get(0));
    }

    private static void idle() {
        // Ten passes let work that is posted while earlier work runs finish as well.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Activity quickSale() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalculatorActivity.class);
        // An empty quick-sale SALE request, passed under the transaction_request key.
        intent.putExtra("transaction_request", new TransactionRequest(XPayTransactionType.SALE,
                GoogleAnalyticsEvents.PaymentType.QUICK_SALE, null, Collections.emptySet()));
        Activity calculator = Robolectric.buildActivity(CalculatorActivity.class, intent).setup().get();
        idle();
        return calculator;
    }

    private static void press(Activity calculator, int... ids) {
        for (int id : ids) {
            calculator.findViewById(id).performClick();
            idle();
        }
    }

    private static String dialogMessage() {
        // Takes the most recently shown dialog and fails with a message if there is none;
        // dismissing it and idling returns the screen to the calculator for the next keys.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        String message = String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.dismiss();
        idle();
        return message;
    }

    @Test
    public void typedExpressionOpensTheOverviewWithItsTotal() {
        Activity calculator = quickSale();
        // Nothing has been typed yet, so confirm starts disabled.
        assertFalse(calculator.findViewById(R.id.btn_confirm).isEnabled());

        // 10 + 2.5 is typed without pressing equals; confirm evaluates it, and the overview gets
        // 12.5.
        press(calculator, R.id.btn_number_1, R.id.btn_number_0, R.id.btn_plus, R.id.btn_number_2,
                R.id.btn_decimal_point, R.id.btn_number_5);
        assertTrue(calculator.findViewById(R.id.btn_confirm).isEnabled());
        calculator.findViewById(R.id.btn_confirm).performClick();
        idle();

        Intent overview = shadowOf(calculator).getNextStartedActivity();
        assertNotNull(overview);
        assertEquals(NewOverviewActivity.class.getName(), overview.getComponent().getClassName());
        TransactionOptions options = overview.getParcelableExtra("overviewActivityParams");
        TransactionRequest request = options.getTransactionRequest();
        assertEquals(0, new BigDecimal("12.5").compareTo(request.getAmount()));
        assertEquals(SmartPosApp.getProfile().getCurrencies().get(0), request.getCurrency());
    }

    @Test
    public void zeroInvalidOrTooLargeAmountGivesItsDialogAndNoOverview() {
        Activity calculator = quickSale();
        // a zero result cannot be confirmed
        press(calculator, R.id.btn_number_5, R.id.btn_minus, R.id.btn_number_5, R.id.btn_equal);
        assertFalse(calculator.findViewById(R.id.btn_confirm).isEnabled());

        // a division by zero is an invalid price
        press(calculator, R.id.btn_ce, R.id.btn_number_1, R.id.btn_divide, R.id.btn_number_0, R.id.btn_equal);
        assertEquals(calculator.getString(R.string.dialog_warning_price_invalid), dialogMessage());

        // over the largest price (20 000 000)
        press(calculator, R.id.btn_ce, R.id.btn_number_3);
        // 3 followed by seven zeros is 30 000 000, so confirm shows the too-big warning, whose
        // text embeds the formatted sample number.
        for (int i = 0; i < 7; i++) {
            press(calculator, R.id.btn_number_0);
        }
        calculator.findViewById(R.id.btn_confirm).performClick();
        idle();
        assertEquals(calculator.getString(R.string.dialog_warning_price_too_big, DisplayFormatter.formatSampleNumber()),
                dialogMessage());
        // Every intent started during the test must lack a component, which rules out the explicit
        // overview intent.
        for (Intent started; (started = shadowOf(calculator).getNextStartedActivity()) != null; ) {
            assertNull("no overview may start: " + started, started.getComponent());
        }
    }

    @Test
    public void refundAmountOpensTheOverviewForARefund() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RefundActivity.class);
        intent.putExtra("transaction_request", new TransactionRequest(XPayTransactionType.REFUND,
                GoogleAnalyticsEvents.PaymentType.UNSPECIFIED, null, Collections.emptySet()));
        Activity calculator = Robolectric.buildActivity(RefundActivity.class, intent).setup().get();
        idle();
        // Types 42 with the same click-and-idle steps that press uses.
        for (int id : new int[]{R.id.btn_number_4, R.id.btn_number_2}) {
            calculator.findViewById(id).performClick();
            idle();
        }
        calculator.findViewById(R.id.btn_confirm).performClick();
        idle();

        Intent overview = shadowOf(calculator).getNextStartedActivity();
        TransactionOptions options = overview.getParcelableExtra("overviewActivityParams");
        assertEquals(XPayTransactionType.REFUND, options.getTransactionType());
        // The refund overview is told to hide MCM and receives the typed 42 as its amount.
        assertTrue(options.isHideMcm());
        assertEquals(0, new BigDecimal("42").compareTo(options.getTransactionRequest().getAmount()));
    }
}
