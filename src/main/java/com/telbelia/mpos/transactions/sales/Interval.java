/*
 * Holds a time span as two Dates plus a string resource id for its label, and carries it between
 * components as a Parcel. Statistics code builds these spans, queries transactions with them, and
 * matches loaded results back to a screen by comparing intervals with equals.
 */
package com.telbelia.mpos.transactions.sales;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Interval implements Parcelable{

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final Creator<Interval> CREATOR = new Creator<Interval>() {
        @Override
        public Interval createFromParcel(Parcel in) {
            return new Interval(in);
        }

        @Override
        public Interval[] newArray(int size) {
            return new Interval[size];
        }
    };
    final Date start;
    final Date end;
    final int labelRes;

    /**
     * Reads the fields in the exact order writeToParcel writes them: start millis, end millis,
     * then labelRes. Changing one side alone misreads every field after it.
     */
    protected Interval(Parcel in) {
        start = new Date(in.readLong());
        end = new Date(in.readLong());
        labelRes = in.readInt();
    }

    public Interval(Date start, Date end, int labelRes) {
        this.start = start;
        this.end = end;
        this.labelRes = labelRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equality and hashCode use only start and end, so two intervals with different labels compare
     * equal. start and end must be non-null, because both methods dereference them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Interval interval = (Interval) o;

        if (!start.equals(interval.start)) return false;
        return end.equals(interval.end);

    }

    @Override
    public int hashCode() {
        int result = start.hashCode();
        result = 31 * result + end.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Interval{" +
                "from=" + DATE_FORMAT.format(start) +
                ", toDate=" + DATE_FORMAT.format(end) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(start.getTime());
        dest.writeLong(end.getTime());
        dest.writeInt(labelRes);
    }
}
