/*
 * Holds the number of months that decides which stored transactions get deleted, checks it when
 * built, and turns it into a localized label for display. A positive value means transactions
 * older than that many months, and -1 means all transactions; zero and anything below -1 are
 * rejected. The object is passed between Android components as a Parcelable: it writes the single
 * int and is rebuilt through the same checking constructor.
 */
package com.telbelia.mpos.transactions.history;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.app.SmartPosApp;

import securetrading.mpos.trust.R;

/**
 * Holder for calculating how many months transactions we should delete
 */
class DeletionPeriod implements Parcelable {

    private final int months;

    DeletionPeriod(int months) {
        // Zero is refused here, so a DeletionPeriod can only exist for -1 or a positive month
        // count.
        if (months == 0) {
            throw new IllegalArgumentException("months == 0. This means deleting transactions is disabled");
        }

        // Values such as -2 fail here, which leaves -1 as the only negative value that is
        // accepted.
        if (months < -1) {
            throw new IllegalArgumentException("months == " + months +
                                                       ", this is not supported value. Set it to -1 for delete all or to positive value");
        }
        this.months = months;
    }

    private String describeMonths() {
        Context context = SmartPosApp.getContext();
        // Only 6, 12, 13 and 60 have localized labels; any other positive count, for example 3, is
        // shown as the bare number "3".
        switch (months) {
            case 6:
                return context.getResources().getString(R.string.older_than_6_months);
            case 12:
                return context.getResources().getString(R.string.older_than_year);
            case 13:
                return context.getResources().getString(R.string.older_than_13_months);
            case 60:
                return context.getResources().getString(R.string.older_than_5_years);
            default:
                return "" + months;
        }
    }

    public int getMonths() {
        return months;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // -1 is not positive, so it falls through to the localized "all" text.
        if (getMonths() > 0) {
            return describeMonths();
        }

        return SmartPosApp.getContext().getString(R.string.all);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getMonths());
    }

    public static final Parcelable.Creator<DeletionPeriod> CREATOR = new Creator<DeletionPeriod>() {
        @Override
        public DeletionPeriod createFromParcel(Parcel source) {
            // Rebuilding goes through the constructor, so a parcel holding 0 or a value below -1
            // throws IllegalArgumentException here.
            return new DeletionPeriod(source.readInt());
        }

        @Override
        public DeletionPeriod[] newArray(int size) {
            return new DeletionPeriod[size];
        }
    };
}
