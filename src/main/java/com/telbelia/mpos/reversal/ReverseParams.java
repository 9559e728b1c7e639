/*
 * Immutable, parcelable bundle of what the reversal screen is started with: the VOID request, the
 * id of the transaction to reverse, and whether an API call started it. The constructor rejects a
 * request with no payment method or one that is not reversible.
 */
package com.telbelia.mpos.reversal;

import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.mpos.payment.PaymentMethodEnum;

final class ReverseParams implements Parcelable {

    public static final Parcelable.Creator<ReverseParams> CREATOR = new Parcelable.Creator<ReverseParams>() {
        @Override
        public ReverseParams createFromParcel(Parcel in) {
            // Reads fields in the order writeToParcel writes them and goes through the validating
            // constructor, so unparceling throws if the request no longer qualifies.
            return new ReverseParams((TransactionRequest) in.readParcelable(TransactionRequest.class.getClassLoader()),
                    in.readString(), in.readByte() != 0);
        }

        @Override
        public ReverseParams[] newArray(int size) {
            return new ReverseParams[size];
        }
    };

    private final TransactionRequest transactionRequest;
    private final String transactionId;
    private final boolean calledByApi;

    ReverseParams(TransactionRequest transactionRequest,
                         String transactionId, boolean calledByApi) {
        if (transactionRequest.getPaymentMethod() == null) {
            throw new IllegalArgumentException("No paymentMethod specified in TransactionRequest " + transactionRequest);
        }
        if (!transactionRequest.getPaymentMethod().isReversible) {
            throw new IllegalArgumentException("The paymentMethod '" + transactionRequest.getPaymentMethod() + "' is not reversible");
        }
        this.transactionRequest = transactionRequest;
        this.transactionId = transactionId;
        this.calledByApi = calledByApi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(transactionRequest, flags);
        dest.writeString(transactionId);
        // The boolean is stored as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (calledByApi ? 1 : 0));
    }

    public TransactionRequest getTransactionRequest() {
        return transactionRequest;
    }

    PaymentMethodEnum getPaymentMethod() {
        // Repeats the constructor's null check, throwing rather than returning null.
        if (transactionRequest.getPaymentMethod() == null) {
            throw new IllegalArgumentException("No paymentMethod specified in TransactionRequest " + transactionRequest);
        }
        return transactionRequest.getPaymentMethod();
    }

    String getTransactionId() {
        return transactionId;
    }

    public boolean isCalledByApi() {
        return calledByApi;
    }
}
