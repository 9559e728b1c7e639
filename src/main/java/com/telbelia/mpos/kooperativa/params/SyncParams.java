package com.telbelia.mpos.kooperativa.params;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Kooperativa (KNZ) fields of a quick QR payment: X-ID, X-TID, ACC, X-KS and X-TYP.
 * Whatever writeToParcel writes, the Parcel constructor must read back in exactly the same order
 * and types.
 */
public class SyncParams implements Parcelable {

    private Long requestId;
    private String transactionId;
    private String account;
    private String keyStore;
    private String requestType;

    public SyncParams() {
    }

    public SyncParams(Long requestId, String transactionId, String account, String keyStore, String requestType) {
        this.requestId = requestId;
        this.transactionId = transactionId;
        this.account = account;
        this.keyStore = keyStore;
        this.requestType = requestType;
    }

    protected SyncParams(Parcel in) {
        requestId = (Long) in.readValue(Long.class.getClassLoader());
        transactionId = in.readString();
        account = in.readString();
        keyStore = in.readString();
        requestType = in.readString();
    }

    /**
     * Android rebuilds instances through this public static field, which must be named CREATOR.
     */
    public static final Creator<SyncParams> CREATOR = new Creator<SyncParams>() {
        @Override
        public SyncParams createFromParcel(Parcel source) {
            return new SyncParams(source);
        }

        @Override
        public SyncParams[] newArray(int size) {
            return new SyncParams[size];
        }
    };

    /**
     * The request type (X-TYP), e.g. "KOOP1".
     */
    public String getRequestType() {
        return requestType;
    }

    /**
     * The KNZ transaction id (X-TID), sent as the payment reference.
     */
    public String getTransactionId() {
        return transactionId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public String getAccount() {
        return account;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(requestId);
        dest.writeString(transactionId);
        dest.writeString(account);
        dest.writeString(keyStore);
        dest.writeString(requestType);
    }

    @Override
    public String toString() {
        return "SyncParams{" + "requestId=" + requestId + ", transactionId='" + transactionId + '\'' + ", account='" + account + '\''
                + ", requestType='" + requestType + '\'' + '}';
    }
}
