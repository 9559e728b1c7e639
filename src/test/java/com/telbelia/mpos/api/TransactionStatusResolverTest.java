/*
 * Stores transactions straight into the app's database and reads them back through
 * TransactionStatusResolver by content URI, as another app would. The test registers the provider
 * under AUTHORITY, stores two transactions for symbol 42 and one for 43, then queries the path for
 * 42 and expects a single row describing the later-stored one.
 */
package com.telbelia.mpos.api;

import android.database.Cursor;
import android.net.Uri;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.model.transaction.Transaction;
import com.telbelia.mpos.payment.PaymentMethodEnum;
import com.telbelia.sdk.mpos.XPayTransactionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/**
 * Job 7: another app reads the state of the latest transaction of a variable symbol, with internal
 * states folded into the public ones and the amount in hundredths.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionStatusResolverTest {

    /**
     * Used both to register the provider and to build the query URI, so the two must match.
     */
    private static final String AUTHORITY = "com.telbelia.paymentsecuretrading.mpos.trust.provider";

    /**
     * Each stored transaction is a card payment dated now; only its symbol, amount and state vary.
     */
    private static void store(String variableSymbol, String amount, XPayTransactionState state) {
        Transaction transaction = new Transaction();
        transaction.setVariableSymbol(variableSymbol);
        transaction.setAmount(new BigDecimal(amount));
        transaction.setState(state);
        transaction.setPaymentMethod(PaymentMethodEnum.CARD);
        transaction.setDate(new Date());
        new TransactionProvider(SmartPosApp.getContext()).create(transaction);
    }

    @Test
    public void latestTransactionOfTheSymbolIsReported() {
        Robolectric.setupContentProvider(TransactionStatusResolver.class, AUTHORITY);
        store("42", "5.00", XPayTransactionState.APPROVED);
        store("42", "12.34", XPayTransactionState.EXPIRED);
        store("43", "1.00", XPayTransactionState.APPROVED);

        Cursor cursor = SmartPosApp.getContext().getContentResolver()
                .query(Uri.parse("content://" + AUTHORITY + "/transactionState/42"), null, null, null, null);

        cursor.moveToFirst();
        assertEquals(1, cursor.getCount());
        // The EXPIRED state stored with 12.34 is reported as DECLINED, and the amount as 1234
        // hundredths.
        assertEquals("DECLINED", cursor.getString(cursor.getColumnIndex("state")));
        assertEquals(1234, cursor.getLong(cursor.getColumnIndex("amount")));
        assertEquals("CARD", cursor.getString(cursor.getColumnIndex("method")));
        cursor.close();
    }
}
