/*
 * Pairs a receipt id string with an optional ReceiptLogo and carries both across Parcels.
 */
package com.telbelia.mpos.printing;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.model.receipt.ReceiptLogo;

/**
 * Holds a reference ID to a receipt.
 */
public class ReceiptReference implements Parcelable {

    public static final Creator<ReceiptReference> CREATOR = new Creator<ReceiptReference>() {
        @Override
        public ReceiptReference createFromParcel(Parcel source) {
            // Reads the id and then the logo, matching the write order in writeToParcel; the
            // ReceiptLogo class loader is needed to rebuild the logo, and a null logo written out
            // comes back as null.
            return new ReceiptReference(source.readString(), (ReceiptLogo) source.readParcelable(ReceiptLogo.class.getClassLoader()));
        }

        @Override
        public ReceiptReference[] newArray(int size) {
            return new ReceiptReference[size];
        }
    };

    private final ReceiptLogo receipt;
    private final String id;

    public ReceiptReference(String id) {
        // Leaves the logo null, which writeParcelable and readParcelable carry through as null.
        this(id, null);
    }

    public ReceiptReference(String id, ReceiptLogo receipt) {
        this.receipt = receipt;
        this.id = id;
    }

    public ReceiptLogo getReceipt() {
        return receipt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(receipt, flags);
    }

    public String getReceiptId() {
        return id;
    }
}
