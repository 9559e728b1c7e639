/*
 * Tests TransactionsFilter. One test writes a filled filter to a Parcel and reads it back through
 * CREATOR. The other snapshots a filter with copyFrom, edits and restores it, then resets it with
 * a listener attached. filled() sets a start date, both amount bounds as strings, a variable
 * symbol, a state and a type, and leaves the end date untouched.
 */
package com.telbelia.mpos.transactions.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

/** The filter of the history list: kept across recreation, restored on back, cleared by reset. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsFilterTest {

    /**
     * Amounts go in as strings and come back as BigDecimal. The assertions use equals, so "99"
     * must also keep its scale of zero.
     */
    private static TransactionsFilter filled() {
        TransactionsFilter filter = new TransactionsFilter();
        filter.getDateFrom().setDate(2024, 0, 5);
        filter.getDateFrom().setEnabled(true);
        filter.setMinAmount("10.50");
        filter.setMaxAmount("99");
        filter.setVariableSymbol("123");
        filter.setState(XPayTransactionState.APPROVED);
        filter.setTransactionType(XPayTransactionType.REFUND);
        return filter;
    }

    @Test
    public void everyValueSurvivesTheParcel() {
        Parcel parcel = Parcel.obtain();
        filled().writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        TransactionsFilter read = (TransactionsFilter) TransactionsFilter.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(read.getDateFrom().isEnabled());
        assertEquals(5, read.getDateFrom().getDay());
        // filled() never enables the end date, so it must still be disabled after the round trip.
        assertFalse(read.getDateTo().isEnabled());
        // BigDecimal.equals compares scale, so the value must come back as 10.50, not 10.5.
        assertEquals(new BigDecimal("10.50"), read.getMinAmount());
        assertEquals(new BigDecimal("99"), read.getMaxAmount());
        assertEquals("123", read.getVariableSymbol());
        assertEquals(XPayTransactionState.APPROVED, read.getState());
        assertEquals(XPayTransactionType.REFUND, read.getTransactionType());
    }

    @Test
    public void aSnapshotRestoresEditsAndResetClearsAll() {
        TransactionsFilter filter = filled();
        TransactionsFilter snapshot = new TransactionsFilter();
        // The snapshot is a separate object filled by copyFrom, so the edits below must not reach
        // it; copying back from it then restores the filled values.
        snapshot.copyFrom(filter);

        filter.setMinAmount("");
        filter.setState(null);
        filter.getDateFrom().setEnabled(false);
        filter.copyFrom(snapshot);
        assertEquals(new BigDecimal("10.50"), filter.getMinAmount());
        assertEquals(XPayTransactionState.APPROVED, filter.getState());
        assertTrue(filter.getDateFrom().isEnabled());

        // A one-element array lets the anonymous listener count its calls, and reset must notify
        // at least once.
        final int[] calls = {0};
        filter.setListener(new TransactionsFilter.FilterListener() {
            @Override
            public void onFilterChanged(TransactionsFilter changed) {
                calls[0]++;
            }
        });
        filter.reset();
        assertFalse(filter.hasAnyFilter());
        assertNull(filter.getVariableSymbol());
        assertTrue(calls[0] > 0);
    }
}
