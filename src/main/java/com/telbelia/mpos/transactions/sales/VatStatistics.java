/*
 * Accumulates VAT figures per currency: for each currency, a map from rate key to summed VAT
 * amount, plus an optional total, read back as an ordered run of summary and per-rate entries.
 * addEntry, subtractEntry and setTotal create a currency's record on first use, while getEntries
 * requires that a record already exists. Currencies are keyed by XPayCurrency ordinal in a
 * SparseArray, which makes iteration and parcel order ascending by ordinal. The whole structure is
 * written to a Parcel, with BigDecimal values stored as strings.
 */
package com.telbelia.mpos.transactions.sales;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.telbelia.sdk.mpos.XPayCurrency;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VatStatistics implements Parcelable, Iterable<XPayCurrency> {

    /**
     * SparseArray keeps its keys sorted, so keyAt(i) runs in ascending ordinal.
     */
    private final SparseArray<CurrencyStatistics> statisticsByCurrency = new SparseArray<>(XPayCurrency.values().length);

    public VatStatistics() {
    }

    /**
     * Reads the layout that writeToParcel produces: a count, then for each currency its ordinal
     * followed by its CurrencyStatistics data.
     */
    protected VatStatistics(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            statisticsByCurrency.put(in.readInt(), new CurrencyStatistics(in));
        }
    }

    public static final Creator<VatStatistics> CREATOR = new Creator<VatStatistics>() {
        @Override
        public VatStatistics createFromParcel(Parcel in) {
            return new VatStatistics(in);
        }

        @Override
        public VatStatistics[] newArray(int size) {
            return new VatStatistics[size];
        }
    };

    /**
     * A get-or-create helper used by all three mutators.
     */
    private CurrencyStatistics statisticsFor(XPayCurrency currency) {
        CurrencyStatistics statistics = statisticsByCurrency.get(currency.ordinal());
        if (statistics == null) {
            statistics = new CurrencyStatistics();
            statisticsByCurrency.put(currency.ordinal(), statistics);
        }
        return statistics;
    }

    /**
     * Throws instead of creating, so only currencies already touched by a mutator can be read
     * here.
     */
    public Iterable<VatEntry> getEntries(XPayCurrency currency) {
        CurrencyStatistics currencyStatistics = statisticsByCurrency.get(currency.ordinal());
        if (currencyStatistics == null) {
            throw new IllegalArgumentException("No statistics for currency " + currency + " found");
        }
        return currencyStatistics;
    }


    public void setTotal(XPayCurrency currency, BigDecimal total) {
        statisticsFor(currency).setTotal(total);
    }

    /**
     * amount becomes the map key, treated as a rate in CurrencyStatistics, and extraAmount is
     * added to the value stored under it.
     */
    public void addEntry(XPayCurrency currency, BigDecimal amount, BigDecimal extraAmount) {
        statisticsFor(currency).addAmount(amount, extraAmount);
    }

    /**
     * A currency with a total but no rate entries still counts as empty; only a non-empty amounts
     * map makes this return false.
     */
    public boolean isEmpty() {
        if (statisticsByCurrency.size() == 0) {
            return true;
        }
        for (int i = 0, l = statisticsByCurrency.size(); i < l; i++) {
            CurrencyStatistics currencyStatistics = statisticsByCurrency.get(statisticsByCurrency.keyAt(i));
            if (!currencyStatistics.amounts.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Subtracts from the value under the rate, starting from zero if the rate is absent, so a rate
     * not seen before ends up negative.
     */
    public void subtractEntry(XPayCurrency currency, BigDecimal amount, BigDecimal rebateAmount) {
        statisticsFor(currency).subtractAmount(amount, rebateAmount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * hasNext moves the cursor forward and next reads the key at the cursor, so each next must
     * follow exactly one hasNext, as in a for-each loop; each currency is rebuilt as
     * values()[ordinal].
     */
    @Override
    public Iterator<XPayCurrency> iterator() {
        return new Iterator<XPayCurrency>() {
            int index = -1;

            public XPayCurrency currentCurrency() {
                int key = statisticsByCurrency.keyAt(index);
                return XPayCurrency.values()[key];
            }

            @Override
            public boolean hasNext() {
                index++;
                return index < statisticsByCurrency.size();
            }

            @Override
            public XPayCurrency next() {
                return currentCurrency();
            }

            @Override
            public void remove() {
            }
        };
    }

    /**
     * Writes the size, then for each currency its ordinal and its CurrencyStatistics, in the order
     * the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int size = statisticsByCurrency.size();
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            int currencyOrdinal = statisticsByCurrency.keyAt(i);
            dest.writeInt(currencyOrdinal);
            CurrencyStatistics currencyStatistics = statisticsByCurrency.get(currencyOrdinal);
            currencyStatistics.writeTo(dest);
        }
    }

    /**
     * Order matters: the entry iterator walks these in declaration order and stays on ENTRY once
     * it reaches it.
     */
    public enum CurrencyVatStatisticsType {
        TOTAL_WITH_VAT, TOTAL_WITHOUT_VAT, TOTAL_VAT, ENTRY;
    }

    /**
     * An inner class, so each instance keeps a reference to its VatStatistics. Summary rows carry
     * -1 as amount with the figure in vatAmount; ENTRY rows carry the rate key and its summed VAT.
     */
    public class VatEntry {

        public final CurrencyVatStatisticsType type;
        public final BigDecimal amount;
        public final BigDecimal vatAmount;

        public VatEntry(CurrencyVatStatisticsType type, BigDecimal amount, BigDecimal vatAmount) {
            this.type = type;
            this.amount = amount;
            this.vatAmount = vatAmount;
        }

        /**
         * True only for a per-rate row whose key compares equal to zero at any scale, e.g. 0.00.
         */
        public boolean isZeroEntry() {
            return type == CurrencyVatStatisticsType.ENTRY && amount.compareTo(BigDecimal.ZERO) == 0;
        }
    }

    /**
     * Holds one currency's figures and also serves as the comparator that sorts rate entries by
     * ascending key.
     */
    private class CurrencyStatistics implements Iterable<VatEntry>, Comparator<Map.Entry<BigDecimal, BigDecimal>> {

        /**
         * BigDecimal.equals takes scale into account, so keys 5 and 5.00 are kept as separate
         * rates.
         */
        private final Map<BigDecimal, BigDecimal> amounts = new HashMap<>();
        private BigDecimal totalAmount;

        public CurrencyStatistics() {
        }

        /**
         * Mirrors writeTo; an empty total string gives back a null total.
         */
        public CurrencyStatistics(Parcel in) {
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                String key = in.readString();
                String value = in.readString();
                amounts.put(new BigDecimal(key), new BigDecimal(value));
            }
            String totalAmountStr = in.readString();
            if (!totalAmountStr.isEmpty()) {
                totalAmount = new BigDecimal(totalAmountStr);
            }
        }

        private VatEntry totalWithoutVat() {
            return new VatEntry(CurrencyVatStatisticsType.TOTAL_WITHOUT_VAT, BigDecimal.ONE.negate(), totalAmount);
        }

        private VatEntry toEntry(CurrencyVatStatisticsType type, Map.Entry<BigDecimal, BigDecimal> entry) {
            return new VatEntry(type, entry.getKey(), entry.getValue());
        }

        /**
         * Adds the summed VAT to the total; total 100 with VAT amounts 1 and 4 gives 105.
         */
        private VatEntry totalWithVat(VatEntry totalVat) {
            return new VatEntry(CurrencyVatStatisticsType.TOTAL_WITH_VAT, BigDecimal.ONE.negate(), totalAmount.add(totalVat.vatAmount));
        }

        /**
         * Adds up the values of all rates; with an empty map the result is zero.
         */
        private VatEntry totalVat() {
            BigDecimal totalVatAmount = BigDecimal.ZERO;
            for (BigDecimal amount : amounts.values()) {
                totalVatAmount = totalVatAmount.add(amount);
            }
            return new VatEntry(CurrencyVatStatisticsType.TOTAL_VAT, BigDecimal.ONE.negate(), totalVatAmount);
        }

        @Override
        public int compare(Map.Entry<BigDecimal, BigDecimal> o1, Map.Entry<BigDecimal, BigDecimal> o2) {
            // compareTo ignores scale, so keys 5 and 5.00 sort as equal and keep their relative
            // order from the copied list.
            return o1.getKey().compareTo(o2.getKey());
        }

        public void writeTo(Parcel dest) {
            dest.writeInt(amounts.size());
            for (Map.Entry<BigDecimal, BigDecimal> amount : amounts.entrySet()) {
                dest.writeString(amount.getKey().toString());
                dest.writeString(amount.getValue().toString());
            }
            dest.writeString(totalAmount == null ? "" : totalAmount.toString());
        }

        public void setTotal(BigDecimal total) {
            this.totalAmount = total;
        }

        /**
         * Adds extraAmount to the value under the rate, starting from zero for a new rate.
         */
        public void addAmount(BigDecimal rate, BigDecimal extraAmount) {
            BigDecimal tempRate = amounts.get(rate);
            if (tempRate == null) {
                tempRate = BigDecimal.ZERO;
            }
            amounts.put(rate, tempRate.add(extraAmount));
        }

        public void subtractAmount(BigDecimal rate, BigDecimal extraAmount) {
            BigDecimal tempRate = amounts.get(rate);
            if (tempRate == null) {
                tempRate = BigDecimal.ZERO;
            }
            amounts.put(rate, tempRate.subtract(extraAmount));
        }

        /**
         * Yields TOTAL_WITH_VAT, TOTAL_WITHOUT_VAT and TOTAL_VAT, then one ENTRY per rate in
         * ascending order; with total 100 and rates 5→1 and 20→4, it gives 105, 100, 5, then (5,
         * 1) and (20, 4). An empty amounts map yields nothing, even when a total is set.
         */
        @Override
        public Iterator<VatEntry> iterator() {
            return new Iterator<VatEntry>() {
                public final VatEntry totalVatEntry;
                final Iterator<Map.Entry<BigDecimal, BigDecimal>> entries;
                CurrencyVatStatisticsType currentType = CurrencyVatStatisticsType.TOTAL_WITH_VAT;

                {
                    // Sorting a copy fixes the row order and takes a snapshot of the rates when
                    // the iterator is created; the VAT sum is also computed once, here.
                    ArrayList<Map.Entry<BigDecimal, BigDecimal>> entryList = new ArrayList<>(amounts.entrySet());
                    Collections.sort(entryList, CurrencyStatistics.this);
                    entries = entryList.iterator();
                    totalVatEntry = totalVat();
                }

                public VatEntry nextEntry() {
                    VatEntry vatEntry;
                    switch (currentType) {
                        case TOTAL_WITH_VAT:
                            vatEntry = totalWithVat(totalVatEntry);
                            break;
                        case TOTAL_WITHOUT_VAT:
                            vatEntry = totalWithoutVat();
                            break;
                        case TOTAL_VAT:
                            vatEntry = totalVatEntry;
                            break;
                        default:
                            vatEntry = toEntry(currentType, entries.next());
                    }
                    // Advances one type per call but stops at ENTRY, the last constant, so every
                    // later call reads another rate.
                    int typeOrdinal = Math.min(currentType.ordinal() + 1, CurrencyVatStatisticsType.values().length - 1);
                    currentType = CurrencyVatStatisticsType.values()[typeOrdinal];
                    return vatEntry;
                }

                @Override
                public boolean hasNext() {
                    // amounts is checked as it is now, while the rate rows come from the snapshot
                    // taken when the iterator was created.
                    if (amounts.isEmpty()) {
                        return false;
                    }
                    switch (currentType) {
                        case TOTAL_WITH_VAT:
                        case TOTAL_WITHOUT_VAT:
                        case TOTAL_VAT:
                            return true;
                        default:
                            return entries.hasNext();
                    }
                }

                @Override
                public VatEntry next() {
                    return nextEntry();
                }

                @Override
                public void remove() {
                }
            };
        }
    }
}
