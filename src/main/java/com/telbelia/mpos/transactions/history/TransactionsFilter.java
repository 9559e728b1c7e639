/*
 * Holds the mutable criteria for the transaction list: a date range whose two ends are switched on
 * separately, state, type, text matched in the variable symbol, and minimum and maximum amount.
 * Each setter notifies one optional listener so the list can query again. The DateFilter ends keep
 * a reference to their owner so that their own changes notify through it. As a Parcelable the
 * filter can move between components; the listener is not parceled, and restored ends are linked
 * back to the new owner.
 */
package com.telbelia.mpos.transactions.history;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Object responsible for holding the transaction list filter values.
 */
public class TransactionsFilter implements Parcelable {

    /**
     * Only one listener is kept; setting another replaces it, and null turns notification off.
     */
    private FilterListener listener;

    /**
     * The date ends are final and changed in place, so references obtained from
     * getDateFrom/getDateTo stay valid after copyFrom or reset.
     */
    private final DateFilter dateFrom;
    private final DateFilter dateTo;

    private XPayTransactionState state;
    private XPayTransactionType transactionType;
    private String variableSymbol;
    private BigDecimal minAmount;
    private BigDecimal maxAmount;

    public TransactionsFilter() {
        // Both ends start at today but disabled, so enabling an end without picking a date filters
        // on today.
        Calendar c = Calendar.getInstance();
        dateFrom = new DateFilter(this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dateTo = new DateFilter(this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    public DateFilter getDateFrom() {
        return dateFrom;
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onFilterChanged(this);
        }
    }

    /**
     * Copy other transaction filter values into this filter.
     */
    public void copyFrom(TransactionsFilter filter) {
        // DateFilter.copyFrom does not notify, so copying sends exactly one notification at the
        // end. BigDecimal is immutable, so sharing the amounts with the other filter is harmless.
        dateFrom.copyFrom(filter.dateFrom);
        dateTo.copyFrom(filter.dateTo);
        state = filter.state;
        transactionType = filter.transactionType;
        minAmount = filter.minAmount;
        maxAmount = filter.maxAmount;
        variableSymbol = filter.variableSymbol;

        notifyListener();
    }

    public void setState(XPayTransactionState state) {
        this.state = state;
        notifyListener();
    }

    public void setTransactionType(XPayTransactionType transactionType) {
        this.transactionType = transactionType;
        notifyListener();
    }

    /**
     * Null or empty text clears the bound; other text is parsed with the BigDecimal constructor,
     * so "12.50" works and "abc" throws NumberFormatException before the listener is called.
     */
    public void setMinAmount(String minAmount) {
        if (StringUtils.isEmpty(minAmount)) {
            this.minAmount = null;
        } else {
            this.minAmount = new BigDecimal(minAmount);
        }
        notifyListener();
    }

    public DateFilter getDateTo() {
        return dateTo;
    }

    public void setMaxAmount(String maxAmount) {
        if (StringUtils.isEmpty(maxAmount)) {
            this.maxAmount = null;
        } else {
            this.maxAmount = new BigDecimal(maxAmount);
        }
        notifyListener();
    }

    public void setVariableSymbol(String variableSymbol) {
        // Empty text is stored as null so that hasVariableSymbol reports false.
        this.variableSymbol = StringUtils.isEmpty(variableSymbol) ? null : variableSymbol;
        notifyListener();
    }

    public boolean hasState() {
        return state != null;
    }

    public boolean hasTransactionType() {
        return transactionType != null;
    }

    public boolean hasAnyFilter() {
        // The date ends count only when enabled; their stored dates do not matter when they are
        // off.
        return getDateFrom().isEnabled() || getDateTo().isEnabled() || hasMinAmount() ||
                hasMaxAmount() || hasVariableSymbol() || hasState() || hasTransactionType();
    }

    public XPayTransactionState getState() {
        return state;
    }

    public XPayTransactionType getTransactionType() {
        return transactionType;
    }

    public BigDecimal getMinAmount() {
        return minAmount;
    }

    public BigDecimal getMaxAmount() {
        return maxAmount;
    }

    public boolean hasMaxAmount() {
        return (maxAmount != null);
    }

    public boolean hasMinAmount() {
        return (minAmount != null);
    }

    public String getVariableSymbol() {
        return variableSymbol;
    }

    public boolean hasVariableSymbol() {
        return !StringUtils.isEmpty(variableSymbol);
    }

    /**
     * Reset all filter values.
     */
    public void reset() {
        // Each step here notifies on its own, so with the final call a reset triggers eight
        // notifications. Dates are only disabled and keep their values.
        getDateFrom().setEnabled(false);
        getDateTo().setEnabled(false);
        setState(null);
        setTransactionType(null);
        setVariableSymbol("");
        setMinAmount(null);
        setMaxAmount(null);

        notifyListener();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Basic transaction filter for parts of a date like year, month, day
     */
    public static class DateFilter implements Parcelable {

        /**
         * Package-visible so the parcel constructor of TransactionsFilter can link restored ends
         * back to itself; it is null until then.
         */
        TransactionsFilter owner;

        private boolean enabled;

        private int year;
        /**
         * Stored like Calendar.MONTH as in the constructor, so zero-based: January is 0.
         */
        private int month;
        private int day;

        private DateFilter(Parcel source) {
            // Fields are read as year, month, day, enabled, the same order writeToParcel writes
            // them.
            this(null, source.readInt(), source.readInt(), source.readInt());
            this.enabled = (source.readInt() != 0);
        }

        public DateFilter(TransactionsFilter owner, int year, int month, int day) {
            super();
            this.owner = owner;
            this.year = year;
            this.month = month;
            this.day = day;
            this.enabled = false;
        }

        public void setDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;

            // The owner must be set, as a DateFilter built with a null owner throws
            // NullPointerException here.
            owner.notifyListener();
        }

        /**
         * Copies values without notifying, leaving notification to TransactionsFilter.copyFrom.
         */
        public void copyFrom(DateFilter filter) {
            this.year = filter.year;
            this.month = filter.month;
            this.day = filter.day;
            this.enabled = filter.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;

            owner.notifyListener();
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDay() {
            return day;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(year);
            dest.writeInt(month);
            dest.writeInt(day);
            // The boolean is stored as 1 or 0 and read back as "not 0".
            dest.writeInt((enabled) ? 1 : 0);
        }

        public static final Parcelable.Creator<DateFilter> CREATOR = new Creator<DateFilter>() {
            @Override
            public DateFilter createFromParcel(Parcel source) {
                return new DateFilter(source);
            }

            @Override
            public DateFilter[] newArray(int size) {
                return new DateFilter[size];
            }
        };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the private Parcel constructor, which reads the fields in the
        // same sequence.
        dest.writeParcelable(dateFrom, flags);
        dest.writeParcelable(dateTo, flags);
        // Enums are stored by ordinal, with -1 standing for null, so writer and reader must agree
        // on the enum declaration order.
        dest.writeInt((state == null) ? -1 : state.ordinal());
        dest.writeInt((transactionType == null) ? -1 : transactionType.ordinal());
        // Parcel serializes the BigDecimal bounds, and a null bound comes back as null.
        dest.writeSerializable(minAmount);
        dest.writeSerializable(maxAmount);
        dest.writeString(variableSymbol);
    }

    private TransactionsFilter(Parcel source) {
        dateFrom = source.readParcelable(DateFilter.class.getClassLoader());
        dateTo = source.readParcelable(DateFilter.class.getClassLoader());
        // Unparceled ends have no owner, so they are linked here before setDate or setEnabled can
        // notify.
        dateFrom.owner = this;
        dateTo.owner = this;

        int stateOrdinal = source.readInt();
        // A stored -1 leaves state null, meaning no state criterion.
        if (stateOrdinal >= 0) {
            this.state = XPayTransactionState.values()[stateOrdinal];
        }

        int typeOrdinal = source.readInt();
        if (typeOrdinal >= 0) {
            this.transactionType = XPayTransactionType.values()[typeOrdinal];
        }

        this.minAmount = (BigDecimal) source.readSerializable();
        this.maxAmount = (BigDecimal) source.readSerializable();
        this.variableSymbol = source.readString();
        // Restored filters have no listener, so the caller must call setListener again to get
        // updates.
        this.listener = null;
    }

    public interface FilterListener {

        void onFilterChanged(TransactionsFilter filter);
    }

    public final static Parcelable.Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new TransactionsFilter(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new TransactionsFilter[size];
        }
    };
}
