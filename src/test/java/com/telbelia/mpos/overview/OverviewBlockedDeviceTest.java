/*
 * Opens the payment overview for a sale of 100 with cards and the terminal preference enabled,
 * then fills the variable symbol and its confirmation with the same value. Only after the screen
 * is built does it mark the app blocked through the shared preference. It then taps the card
 * button. The checks are that the newest dialog shows the blocked notice text, that none of the
 * activity starts the overview queued names a component, and that the transaction store is still
 * empty.
 */
package com.telbelia.mpos.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telbelia.mpos.app.GoogleAnalyticsEvents;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.helpers.CurrencyPrefs;
import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.Collections;

import securetrading.mpos.trust.R;

/** A device blocked by the Device API: the card button shows the blocked dialog and nothing is paid. */
@RunWith(RobolectricTestRunner.class)
public class OverviewBlockedDeviceTest {

    /**
     * One idle can leave tasks that earlier tasks posted, so the main looper is drained twenty
     * times in a row.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void blockedDeviceShowsTheBlockedDialogInsteadOfPaying() {
        Context context = RuntimeEnvironment.getApplication();
        CurrencyPrefs.setDefaultCurrencyIfUnset(SmartPosApp.getProfile().getCurrencies().get(0));
        AppPreferences.getInstance().setCardsActivated(true);
        // commit writes the preference before it returns, so the value is in place before the
        // activity is built.
        SmartPosApp.getInstance().getPreferences().edit().putBoolean("prefIcmpEnabled", true).commit();
        TransactionRequest request = new TransactionRequest(XPayTransactionType.SALE,
                GoogleAnalyticsEvents.PaymentType.QUICK_SALE, null, Collections.emptySet());
        request.setAmountAndCurrency(new BigDecimal("100"), SmartPosApp.getProfile().getCurrencies().get(0));
        Activity overview = Robolectric.buildActivity(NewOverviewActivity.class, NewOverviewActivity.createIntent(context,
                new TransactionOptions.TransactionOptionsBuilder().withTransactionRequest(request)
                        .withTransactionType(XPayTransactionType.SALE).build())).setup().get();
        // Lets the overview finish the work it posted during setup before its fields are filled.
        idle();
        ((EditText) overview.findViewById(R.id.editVariableSymbol)).setText("1234567890");
        ((EditText) overview.findViewById(R.id.editDoubleCheckVariableSymbol)).setText("1234567890");
        idle();
        // the Device API answered "blocked" while the overview was open
        SmartPosApp.getInstance().getPreferences().edit().putBoolean("prefSmartPosIsBlocked", true).commit();

        Button card = null;
        for (int id : new int[]{R.id.btn_pay_1, R.id.btn_pay_2, R.id.btn_pay_3}) {
            Button button = overview.findViewById(id);
            // Buttons are matched by their visible label rather than by id, because the test does
            // not fix which of the three slots holds card payment. If several match, the last one
            // wins.
            if (button.isShown() && button.getText().toString().equals(context.getString(R.string.btn_title_pay_by_card))) {
                card = button;
            }
        }
        assertNotNull("no card button on the overview", card);
        card.performClick();
        idle();

        // getLatestDialog gives the most recently shown dialog, or null if none was shown, hence
        // the null assertion before isShowing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.blocked_app_notify_text),
                String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText()));
        // The loop drains the queue of started intents until it returns null. Intents without a
        // component are allowed, and only an explicit screen start counts as a payment having
        // begun.
        for (Intent started; (started = shadowOf(overview).getNextStartedActivity()) != null; ) {
            assertNull("no payment screen may start: " + started, started.getComponent());
        }
        // A fresh provider reads the stored transactions, so an empty result means no transaction
        // record was written.
        assertTrue(new TransactionProvider(context).findAll().isEmpty());
    }
}
