/*
 * Cash receipt state for a transaction, kept entirely in one Bundle under string keys: the
 * transaction, its receipt amounts, the amount received, the change to return and an
 * already-received flag. Parcelling writes that Bundle whole, and CREATOR reads it back into a new
 * instance, so any value added must go into the Bundle to survive.
 */
package com.telbelia.mpos.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.allocation.CashReceiptAmounts;
import com.telbelia.mpos.model.transaction.Transaction;

import java.math.BigDecimal;

public class CashReceiptState implements Parcelable {

    private final Bundle bundle;

    private CashReceiptState(Bundle bundle) {
        this.bundle = bundle;
    }

    public CashReceiptState(Transaction transaction, CashReceiptAmounts cashReceiptAmounts) {
        this(new Bundle());

        bundle.putParcelable("transaction", transaction);
        bundle.putParcelable("cashReceiptAmounts", cashReceiptAmounts);
        setReceived(cashReceiptAmounts.getVatTotal());
        setToReturn(BigDecimal.ZERO);
        // setReceived above has just set this flag to true, so it must be cleared after that call;
        // a new state starts with received equal to the VAT total (for example 120.00), change 0
        // and the flag false.
        bundle.putBoolean("alreadyReceived", false);
    }

    public Transaction getTransaction() {
        return bundle.getParcelable("transaction");
    }

    /**
     * Any call, even one repeating the same amount, marks the state as already received.
     */
    public void setReceived(BigDecimal received) {
        bundle.putSerializable("received", received);
        bundle.putBoolean("alreadyReceived", true);
    }

    public CashReceiptAmounts getCashReceiptAmounts() {
        return bundle.getParcelable("cashReceiptAmounts");
    }

    public void setToReturn(BigDecimal toReturn) {
        bundle.putSerializable("toReturn", toReturn);
    }

    public boolean isAlreadyReceived() {
        return bundle.getBoolean("alreadyReceived");
    }

    public BigDecimal getReceived() {
        return (BigDecimal) bundle.getSerializable("received");
    }

    public BigDecimal getToReturn() {
        return (BigDecimal) bundle.getSerializable("toReturn");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }

    public static final Creator<CashReceiptState> CREATOR = new Creator<CashReceiptState>() {
        @Override
        public CashReceiptState createFromParcel(Parcel source) {
            Bundle bundle = source.readBundle(getClass().getClassLoader());
            // Setting the loader on the Bundle lets later getParcelable and getSerializable calls
            // find the app's Transaction and CashReceiptAmounts classes.
            bundle.setClassLoader(getClass().getClassLoader());
            return new CashReceiptState(bundle);
        }

        @Override
        public CashReceiptState[] newArray(int size) {
            return new CashReceiptState[size];
        }
    };
}
