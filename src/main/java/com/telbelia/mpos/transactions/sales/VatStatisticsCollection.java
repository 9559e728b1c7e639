/*
 * Holds VAT statistics keyed first by statistics type and then by interval, plus one
 * CurrencyTotals summary per type, and carries them across a Parcel. Types are stored by enum
 * ordinal in two SparseArrays. Each type maps to a StatisticsByTransaction, which maps Interval to
 * VatStatistics. addStatistics creates that inner map on first use, and the getters return null
 * for anything absent. writeToParcel and the Parcel constructor rely on the same field order.
 */
package com.telbelia.mpos.transactions.sales;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.telbelia.mpos.model.CurrencyTotals;

import java.util.HashMap;
import java.util.Map;

public class VatStatisticsCollection implements Parcelable {

    /**
     * Keyed by StatisticsTypeEnum ordinal. Reading back uses values()[ordinal], so the writer and
     * the reader need the same enum order.
     */
    private final SparseArray<StatisticsByTransaction> statisticsByType = new SparseArray<>(StatisticsTypeEnum.values().length);
    private final SparseArray<CurrencyTotals> summaryByType = new SparseArray<>(StatisticsTypeEnum.values().length);

    /**
     * Interval-to-statistics map for one type; lookups go through Interval's equals and hashCode.
     */
    private static class StatisticsByTransaction {

        private final Map<Interval, VatStatistics> statistics = new HashMap<>();

        public StatisticsByTransaction() {
        }

        /**
         * Reads the count written by writeEntries, then that many pairs, each with the Interval
         * first and the VatStatistics second.
         */
        public StatisticsByTransaction(Parcel in) {
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                put(in.readParcelable(Interval.class.getClassLoader()), in.readParcelable(VatStatistics.class.getClassLoader()));
            }
        }

        public VatStatistics get(Interval interval) {
            return statistics.get(interval);
        }

        /**
         * Writes the entry count, then each key followed by its value; the Parcel constructor
         * above reads them in that order.
         */
        public void writeEntries(Parcel out, int flags) {
            out.writeInt(statistics.size());
            for (Map.Entry<Interval, VatStatistics> entry : statistics.entrySet()) {
                out.writeParcelable(entry.getKey(), flags);
                out.writeParcelable(entry.getValue(), flags);
            }
        }

        public void put(Interval interval, VatStatistics vatStatistics) {
            statistics.put(interval, vatStatistics);
        }
    }

    public VatStatisticsCollection() {

    }

    /**
     * Null when no summary has been set for this type.
     */
    public CurrencyTotals getSummary(StatisticsTypeEnum statisticsType) {
        return summaryByType.get(statisticsType.ordinal());
    }

    /**
     * Null when the type has no map or the interval has no entry.
     */
    public VatStatistics getStatistics(Interval interval, StatisticsTypeEnum statisticsType) {
        StatisticsByTransaction statsByTransaction = statisticsByType.get(statisticsType.ordinal());
        return statsByTransaction == null ? null : statsByTransaction.get(interval);
    }

    /**
     * Replaces any summary already stored for the type.
     */
    public void setSummary(StatisticsTypeEnum statisticsType, CurrencyTotals summary) {
        summaryByType.put(statisticsType.ordinal(), summary);
    }

    /**
     * Creates the per-type map on first use; adding the same interval again replaces the earlier
     * statistics.
     */
    public void addStatistics(StatisticsTypeEnum statisticsType, Interval interval, VatStatistics vatStatistics) {
        StatisticsByTransaction statsByTransaction = statisticsByType.get(statisticsType.ordinal());
        if (statsByTransaction == null) {
            statsByTransaction = new StatisticsByTransaction();
            statisticsByType.put(statisticsType.ordinal(), statsByTransaction);
        }
        statsByTransaction.put(interval, vatStatistics);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel layout is the type count, then for each type its ordinal and its entries,
        // followed by the summary count and each summary's ordinal and value. The parcel
        // constructor reads them back in this order.
        dest.writeInt(statisticsByType.size());
        for (int i = 0; i < statisticsByType.size(); i++) {
            int key = statisticsByType.keyAt(i);
            dest.writeInt(key);
            // The key is written before the entries, matching how the Parcel constructor reads a
            // type ordinal and then builds StatisticsByTransaction from the same Parcel.
            statisticsByType.get(key).writeEntries(dest, flags);
        }
        dest.writeInt(summaryByType.size());
        for (int i = 0; i < summaryByType.size(); i++) {
            dest.writeInt(summaryByType.keyAt(i));
            // Written with writeValue and read back in the Parcel constructor with readValue and a
            // cast to CurrencyTotals.
            dest.writeValue(summaryByType.valueAt(i));
        }
    }

    protected VatStatisticsCollection(Parcel in) {
        int typeCount = in.readInt();
        for (int i = 0; i < typeCount; i++) {
            // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
            StatisticsTypeEnum type = StatisticsTypeEnum.values()[in.readInt()];
            StatisticsByTransaction statsByTrans = new StatisticsByTransaction(in);
            statisticsByType.put(type.ordinal(), statsByTrans);
        }
        int summaryCount = in.readInt();
        for (int i = 0; i < summaryCount; i++) {
            int key = in.readInt();
            summaryByType.put(key, (CurrencyTotals) in.readValue(CurrencyTotals.class.getClassLoader()));
        }
    }

    /**
     * Required by Parcelable; it rebuilds the collection through the protected Parcel constructor.
     */
    public static final Creator<VatStatisticsCollection> CREATOR = new Creator<VatStatisticsCollection>() {
        @Override
        public VatStatisticsCollection createFromParcel(Parcel in) {
            return new VatStatisticsCollection(in);
        }

        @Override
        public VatStatisticsCollection[] newArray(int size) {
            return new VatStatisticsCollection[size];
        }
    };

}
