/*
 * Tests the sales statistics screen. Fixtures are stored cash euro transactions dated now, and the
 * tests wait for SalesActivity to show them by sleeping and idling the main looper. collect walks
 * the first child of R.id.layout and gathers the text of every text_value view, and the assertions
 * search that list as one string. The second test saves instance state, passes it through a real
 * Parcel and restores a new activity from it.
 */
package com.telbelia.mpos.transactions.sales;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbelia.mpos.database.TransactionProvider;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import securetrading.mpos.trust.R;

/** Today's statistics sum the approved sales and the refunds separately; a declined sale counts nowhere. */
@RunWith(RobolectricTestRunner.class)
public class SalesActivityTest {

    /**
     * Takes the state as a parameter, so declined and approved transactions can be mixed in one
     * fixture.
     */
    private static Transaction payment(XPayTransactionType type, XPayTransactionState state, String amount) {
        Transaction transaction = new Transaction();
        transaction.setTransactionType(type);
        transaction.setPaymentMethod(PaymentMethodEnum.CASH);
        transaction.setState(state);
        transaction.setCurrencyCode(XPayCurrency.EUR);
        transaction.setAmount(new BigDecimal(amount));
        transaction.setDate(new Date());
        return transaction;
    }

    /**
     * Walks depth-first, taking a view's own text_value before its children's, so values keep
     * layout order. Any view with that id is cast to TextView.
     */
    private static void collect(View view, List<String> values) {
        if (view.getId() == R.id.text_value) {
            values.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), values);
            }
        }
    }

    @Test
    public void todaySumsSalesAndRefunds() throws Exception {
        TransactionProvider provider = new TransactionProvider(RuntimeEnvironment.getApplication());
        provider.create(payment(XPayTransactionType.SALE, XPayTransactionState.APPROVED, "10.00"));
        provider.create(payment(XPayTransactionType.SALE, XPayTransactionState.APPROVED, "25.00"));
        provider.create(payment(XPayTransactionType.SALE, XPayTransactionState.DECLINED, "99.00"));
        // Approved sales give 10.00 + 25.00 = 35.00. The declined 99.00 must be left out, so
        // neither 99.00 nor 10 + 25 + 99 = 134.00 may appear. The 4.00 refund shows on its own.
        provider.create(payment(XPayTransactionType.REFUND, XPayTransactionState.APPROVED, "4.00"));

        SalesActivity activity = Robolectric.buildActivity(SalesActivity.class).setup().get();
        ViewGroup layout = null;
        List<String> values = new ArrayList<>();
        // Polls up to 50 rounds of 100 ms and stops as soon as any value is collected, so the
        // screen must fill in all its values at once.
        for (int i = 0; i < 50 && values.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            layout = activity.findViewById(R.id.layout);
            if (layout != null && layout.getChildCount() > 0) {
                collect(layout.getChildAt(0), values);
            }
        }
        String today = values.toString();
        assertTrue(today, today.contains("35.00"));
        assertTrue(today, today.contains("4.00"));
        assertTrue(today, !today.contains("99.00") && !today.contains("134.00"));
    }

    @Test
    public void screenRestoredAfterProcessDeathStillShowsTodaysTips() throws Exception {
        Transaction tipped = payment(XPayTransactionType.SALE, XPayTransactionState.APPROVED, "10.00");
        tipped.setTipAmount(new BigDecimal("2.50"));
        new TransactionProvider(RuntimeEnvironment.getApplication()).create(tipped);

        ActivityController<SalesActivity> controller = Robolectric.buildActivity(SalesActivity.class).setup();
        // Waits until a text_value view exists, so state is saved only after the statistics have
        // loaded.
        for (int i = 0; i < 50 && controller.get().findViewById(R.id.text_value) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // recreate() hands the state over in memory; the system parcels it when the process dies.
        Bundle state = new Bundle();
        // The full pause, stop, save and destroy sequence captures state the way the system does
        // before destroying the activity.
        controller.pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // The app's class loader is needed so parcelable values in the bundle can be rebuilt from
        // their classes.
        restored.setClassLoader(SalesActivity.class.getClassLoader());
        SalesActivity activity = Robolectric.buildActivity(SalesActivity.class).setup(restored).get();
        shadowOf(Looper.getMainLooper()).idle();

        // The tip rows show only while the restored tip count is above 0.
        List<String> values = new ArrayList<>();
        collect(((ViewGroup) activity.findViewById(R.id.layout)).getChildAt(0), values);
        String today = values.toString();
        // 10.00 is the sale and 2.50 is its tip.
        assertTrue(today, today.contains("10.00") && today.contains("2.50"));
    }
}
