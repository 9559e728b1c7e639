/*
 * Carries a payment screen's settings in a Bundle. TransactionOptionsBuilder stores each value
 * under a string key, build wraps that bundle, and the getters read the same keys back. The class
 * is Parcelable by writing only the bundle, and CREATOR rebuilds it from the parcel. A key that
 * was never set reads as false, 0 or null, following Bundle's defaults.
 */
package com.telbelia.mpos.overview;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.model.transaction.TransactionRequest;
import com.telbelia.sdk.mpos.XPayTransactionType;

public final class TransactionOptions implements Parcelable {

    /**
     * Getter keys must match the builder's put calls exactly. A misspelt key silently yields the
     * default.
     */
    private final Bundle args;

    private TransactionOptions(Bundle args) {
        this.args = args;
    }

    public boolean isHideCard() {
        return args.getBoolean("hide_card");
    }

    public boolean isHideMcm() {
        return args.getBoolean("hide_mcm");
    }

    boolean isHideDiscount() { return args.getBoolean("hide_discount"); }

    boolean isVatSelectionEnabled() {
        return args.getBoolean("enable_vat_selection");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public TransactionRequest getTransactionRequest() {
        // Returns null when no request was set.
        return args.getParcelable("transaction_request");
    }

    public boolean isCalledByApi() {
        return args.getBoolean("called_by_api");
    }

    public XPayTransactionType getTransactionType() {
        // Null when no type was set. The cast relies on the builder storing an XPayTransactionType
        // under this key.
        return (XPayTransactionType) args.getSerializable("transaction_type");
    }

    int getPaymentActivityTitleId() {
        // Returns 0 when no title id was set, and 0 is never a valid resource id.
        return args.getInt("payment_activity_title_id");
    }

    boolean isVariableSymbolNotEditable() {
        return args.getBoolean("variable_symbol_not_editable");
    }

    boolean isTransactionDescriptionsEnabled() { return args.getBoolean("transaction_descs"); }

    boolean isOrigDocNumberReadOnly() { return args.getBoolean("orig_doc_number_read_only"); }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(args);
    }

    public static final Parcelable.Creator<TransactionOptions> CREATOR
            = new Parcelable.Creator<TransactionOptions>() {
        public TransactionOptions createFromParcel(Parcel in) {
            // This Creator's class loader is passed so that custom classes in the bundle, such as
            // TransactionRequest, can be loaded when it is unparcelled.
            return new TransactionOptions(in.readBundle(getClass().getClassLoader()));
        }

        public TransactionOptions[] newArray(int size) {
            return new TransactionOptions[size];
        }
    };

    /**
     * Fills a fresh Bundle with one key per option. Options that are never set keep Bundle's
     * defaults.
     */
    public static class TransactionOptionsBuilder {

        private final Bundle args;

        public TransactionOptionsBuilder() {
            this(new Bundle());
        }

        private TransactionOptionsBuilder(Bundle args) {
            this.args = args;
        }

        public TransactionOptionsBuilder withTitleId(int titleId) {
            args.putInt("payment_activity_title_id", titleId);
            return this;
        }

        public TransactionOptionsBuilder withTransactionRequest(TransactionRequest transactionRequest) {
            args.putParcelable("transaction_request", transactionRequest);
            return this;
        }

        public TransactionOptionsBuilder withTransactionType(XPayTransactionType type) {
            args.putSerializable("transaction_type", type);
            return this;
        }

        public TransactionOptionsBuilder withHideDiscount(boolean hideDiscount) {
            args.putBoolean("hide_discount", hideDiscount);
            return this;
        }

        public TransactionOptionsBuilder withTransactionDescriptions(boolean enabled) {
            args.putBoolean("transaction_descs", enabled);
            return this;
        }

        public TransactionOptionsBuilder withVatSelectionEnabled(boolean enabled) {
            args.putBoolean("enable_vat_selection", enabled);
            return this;
        }

        public TransactionOptionsBuilder withHideMcm(boolean hide) {
            args.putBoolean("hide_mcm", hide);
            return this;
        }

        public TransactionOptionsBuilder withHideCard(boolean hide) {
            args.putBoolean("hide_card", hide);
            return this;
        }

        public TransactionOptionsBuilder withCalledByApi(boolean calledByApi) {
            args.putBoolean("called_by_api", calledByApi);
            return this;
        }

        public TransactionOptionsBuilder withVariableSymbolNotEditable(boolean notEditable) {
            args.putBoolean("variable_symbol_not_editable", notEditable);
            return this;
        }

        public TransactionOptionsBuilder withOrigDocNumberReadOnly(boolean readOnly) {
            args.putBoolean("orig_doc_number_read_only", readOnly);
            return this;
        }

        /**
         * The built options hold this builder's bundle itself, not a copy, so calling with methods
         * after build also changes options already built.
         */
        public TransactionOptions build() {
            return new TransactionOptions(args);
        }
    }
}
