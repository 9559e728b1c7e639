/*
 * Wraps computed CurrencyTotals with the StatisticsTypeEnum they belong to, in a form that can be
 * written to a Parcel and rebuilt from it.
 */
package com.telbelia.mpos.transactions.sales;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.model.CurrencyTotals;

public class LoadStatisticsSuccess implements Parcelable {

    public static final Creator<LoadStatisticsSuccess> CREATOR = new Creator<LoadStatisticsSuccess>() {
        @Override
        public LoadStatisticsSuccess createFromParcel(Parcel in) {
            return new LoadStatisticsSuccess(in);
        }

        @Override
        public LoadStatisticsSuccess[] newArray(int size) {
            return new LoadStatisticsSuccess[size];
        }
    };

    private CurrencyTotals totals;
    private StatisticsTypeEnum statisticsType;


    /**
     * Reads the type back by ordinal, so the parcel depends on the enum's constant order. Fields
     * are read in the order writeToParcel writes them: type first, totals second.
     */
    private LoadStatisticsSuccess(Parcel in) {
        statisticsType = StatisticsTypeEnum.values()[in.readInt()];
        totals = in.readParcelable(CurrencyTotals.class.getClassLoader());
    }

    public LoadStatisticsSuccess(CurrencyTotals totals, StatisticsTypeEnum statisticsType) {
        this.totals = totals;
        this.statisticsType = statisticsType;
    }

    public CurrencyTotals getTotals() {
        return totals;
    }

    public StatisticsTypeEnum getStatisticsType() {
        return statisticsType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Prints only the statistics type, under the label paymentMethod, and leaves the totals out.
     */
    @Override
    public String toString() {
        return "LoadStatisticsSuccess{" +
                "paymentMethod=" + statisticsType +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // statisticsType must be non-null here, since its ordinal is taken directly.
        dest.writeInt(statisticsType.ordinal());
        dest.writeParcelable(totals, flags);
    }
}
