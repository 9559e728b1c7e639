/*
 * Stores one approved cash sale in euros, opens its detail screen through the activity's own
 * newIntent factory, checks the shown amount and state, then clicks the refund menu item and
 * inspects the intent it starts. The main looper is idled after setup so that work posted during
 * creation has run before any view is read.
 */
package com.telbelia.mpos.transactions.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.overview.NewOverviewActivity;
import com.telbelia.mpos.overview.TransactionOptions;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Date;

import securetrading.mpos.trust.R;

/** The detail of a sale shows its amount and state, and its refund action starts a refund of that sale, keeping its variable symbol. */
@RunWith(RobolectricTestRunner.class)
public class TransactionDetailsActivityTest {

    @Test
    public void showsTheSaleAndRefundsItsAmount() {
        Transaction sale = new Transaction();
        sale.setTransactionType(XPayTransactionType.SALE);
        sale.setPaymentMethod(PaymentMethodEnum.CASH);
        sale.setState(XPayTransactionState.APPROVED);
        sale.setCurrencyCode(XPayCurrency.EUR);
        sale.setAmount(new BigDecimal("12.30"));
        sale.setDate(new Date());
        sale.setVariableSymbol("20240117");
        // The sale is persisted before the intent is built, so the screen shows a record that
        // exists in the database rather than only the object handed to newIntent.
        new TransactionProvider(RuntimeEnvironment.getApplication()).create(sale);

        Intent intent = TransactionDetailsActivity.newIntent(RuntimeEnvironment.getApplication(), sale);
        Activity activity = Robolectric.buildActivity(TransactionDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView amount = activity.findViewById(R.id.text_amount);
        assertTrue(amount.getText().toString().contains("12.30"));
        TextView state = activity.findViewById(R.id.text_state);
        // The expected text is the approved string read from the activity's own resources and
        // upper-cased, so the label must show it in capitals.
        assertEquals(activity.getString(R.string.transaction_state_approved).toUpperCase(), state.getText().toString());

        // clickMenuItem returns true only when the activity handled the item, so this assertion
        // also fails if the refund item is missing.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refund));
        Intent refund = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewOverviewActivity.DirectRefundOverviewActivity.class.getName(), refund.getComponent().getClassName());
        // The refund's parameters travel as a parcelable TransactionOptions under
        // "overviewActivityParams", and the variable symbol in its transaction request must be the
        // sale's "20240117".
        TransactionOptions options = refund.getParcelableExtra("overviewActivityParams");
        assertEquals("20240117", options.getTransactionRequest().getVariableSymbol());
    }
}
