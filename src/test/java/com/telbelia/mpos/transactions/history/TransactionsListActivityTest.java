/*
 * Tests the transaction history list. Each test turns the wizard flag off, stores cash euro
 * transactions through TransactionProvider, builds TransactionsListActivity and reads the adapter
 * count of list_transactions after idling the main looper. Filtering is driven either by calling
 * onFilterChanged directly or by typing into the filter drawer and pressing Back. The drawer case
 * also needs drawFrames, because the drawer moves only while the window is drawn.
 */
package com.telbelia.mpos.transactions.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Date;

import securetrading.mpos.trust.R;

/** The history: two sales and a refund are listed, an amount filter narrows them, a row opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsListActivityTest {

    /**
     * Builds an approved cash euro transaction dated now without storing it. Callers store it
     * themselves, which lets one test set a variable symbol first.
     */
    private static Transaction payment(XPayTransactionType type, String amount) {
        Transaction transaction = new Transaction();
        transaction.setTransactionType(type);
        transaction.setPaymentMethod(PaymentMethodEnum.CASH);
        transaction.setState(XPayTransactionState.APPROVED);
        transaction.setCurrencyCode(XPayCurrency.EUR);
        transaction.setAmount(new BigDecimal(amount));
        transaction.setDate(new Date());
        return transaction;
    }

    @Test
    public void listsFiltersByAmountAndOpensTheDetail() {
        AppPreferences.getInstance().setWizardRequired(false);
        TransactionProvider provider = new TransactionProvider(RuntimeEnvironment.getApplication());
        provider.create(payment(XPayTransactionType.SALE, "10.00"));
        provider.create(payment(XPayTransactionType.SALE, "25.00"));
        provider.create(payment(XPayTransactionType.REFUND, "4.00"));

        TransactionsListActivity activity = Robolectric.buildActivity(TransactionsListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list_transactions);
        // Two sales and a refund give three rows, so refunds are listed alongside sales.
        assertEquals(3, list.getAdapter().getCount());

        TransactionsFilter filter = new TransactionsFilter();
        // A minimum of 20 keeps only the 25.00 sale, because 10.00 and 4.00 fall below it.
        filter.setMinAmount("20");
        activity.onFilterChanged(filter);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        // Row 0 is the only row left. The detail intent it starts must carry the "transaction_key"
        // extra.
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.hasExtra("transaction_key"));
    }

    @Test
    public void recreatedEmptyListShowsTransactionStoredMeanwhile() {
        AppPreferences.getInstance().setWizardRequired(false);
        ActivityController<TransactionsListActivity> controller =
                Robolectric.buildActivity(TransactionsListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = controller.get().findViewById(R.id.list_transactions);
        // The list starts empty, and a sale is then stored without telling the activity. After
        // recreate, the new instance must load that sale itself rather than reuse the old empty
        // list.
        assertEquals(0, list.getAdapter().getCount());

        new TransactionProvider(RuntimeEnvironment.getApplication()).create(payment(XPayTransactionType.SALE, "10.00"));
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // Looked up again because recreate builds a new activity with new views.
        list = controller.get().findViewById(R.id.list_transactions);
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Robolectric draws no frames, and the drawer slides only while drawn: a second of frames. */
    private static void drawFrames(TransactionsListActivity activity) {
        // Each step advances the looper clock by 16 ms, then draws the decor view onto a bare
        // Canvas so the drawer's animation progresses. The final idle runs whatever the last frame
        // posted.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(new Canvas());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backFromFilterDrawerAppliesTheEditedFilter() {
        AppPreferences.getInstance().setWizardRequired(false);
        TransactionProvider provider = new TransactionProvider(RuntimeEnvironment.getApplication());
        Transaction marked = payment(XPayTransactionType.SALE, "10.00");
        marked.setVariableSymbol("777");
        provider.create(marked);
        provider.create(payment(XPayTransactionType.SALE, "25.00"));

        TransactionsListActivity activity = Robolectric.buildActivity(TransactionsListActivity.class).setup().get();
        // The drawer is opened and animated to its end before typing, so the edit field belongs to
        // the open drawer.
        activity.toggleFilterDrawer();
        drawFrames(activity);
        // Typed into the open drawer, then Back closes it.
        ((TextView) activity.findViewById(R.id.editVariableSymbol)).setText("777");
        activity.onBackPressed();
        drawFrames(activity);

        ListView list = activity.findViewById(R.id.list_transactions);
        // Only the sale with variable symbol "777" remains, so Back applied the edited filter
        // rather than discarding it.
        assertEquals(1, list.getAdapter().getCount());
    }
}
