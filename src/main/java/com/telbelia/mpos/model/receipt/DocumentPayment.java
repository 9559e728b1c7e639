/*
 * Holds one payment of a receipt document, both as an ORMLite row in document_payments and as a
 * parcel. The parcel layout uses a fixed field order and sends the payment type as an enum
 * ordinal. It then writes the header uid, which the writer registers in the static
 * DocumentHeader.registry so a reader in the same process can reuse that header before falling
 * back to the database. The attribute map comes last.
 */
package com.telbelia.mpos.model.receipt;

import android.os.Parcel;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.model2.CloudParcelable;
import com.telbelia.mpos.database.DocumentHeaderProvider;
import com.telbelia.mpos.helpers.ParcelableMapHelper;
import com.telbelia.mpos.util.StringUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.UUID;

@DatabaseTable(tableName = "document_payments")
public class DocumentPayment implements CloudParcelable {

    /**
     * Primary key, set to a random UUID by the no-arg constructor; the ORM uses getUid and setUid.
     */
    @DatabaseField(columnName = "uid", id = true, useGetSet = true)
    private String uid;
    /**
     * Only the header id is stored; foreignAutoRefresh loads the whole header whenever a payment
     * is read.
     */
    @DatabaseField(columnName = "document_header_id", foreign = true, foreignAutoRefresh = true)
    private DocumentHeader documentHeader;
    @DatabaseField(columnName = "number")
    private Integer number;
    @DatabaseField(columnName = "payment_type")
    private DocumentPaymentType paymentType;
    @DatabaseField(columnName = "payment_desc")
    private String paymentDesc;
    @DatabaseField(columnName = "currency_iso_code")
    private String currencyIsoCode;
    @DatabaseField(columnName = "currency_rate")
    private BigDecimal currencyRate;
    @DatabaseField(columnName = "amount")
    private BigDecimal amount;
    @DatabaseField(columnName = "local_curr_amount")
    private BigDecimal localCurrAmount;
    @DatabaseField(columnName = "common_attributes", dataType = DataType.SERIALIZABLE, useGetSet = true)
    private HashMap<String, String> commonAttributes;

    public DocumentPayment() {
        this.setUid(UUID.randomUUID().toString());
    }

    /**
     * Reads back exactly the sequence writeToParcel writes; changing one side alone shifts every
     * later field.
     */
    private DocumentPayment(Parcel parcel) {
        uid = parcel.readString();
        number = (Integer) parcel.readValue(Integer.class.getClassLoader());

        // -1 marks a missing payment type
        int paymentTypeInt = parcel.readInt();
        // Any other value indexes values() by ordinal, so both sides need the same constant order:
        // the third constant is sent as 2 and read back as whichever constant is third.
        paymentType = paymentTypeInt == -1 ? null : DocumentPaymentType.values()[paymentTypeInt];

        paymentDesc = parcel.readString();
        currencyIsoCode = parcel.readString();
        currencyRate = (BigDecimal) parcel.readSerializable();
        amount = (BigDecimal) parcel.readSerializable();
        localCurrAmount = (BigDecimal) parcel.readSerializable();

        // Resolve the header from the in-memory registry first, then from the database
        String documentHeaderUid = parcel.readString();
        if (!StringUtils.isEmpty(documentHeaderUid)) {
            documentHeader = DocumentHeader.registry.get(documentHeaderUid);
            if (documentHeader == null) {
                documentHeader = new DocumentHeaderProvider(SmartPosApp.getContext()).getByCode(documentHeaderUid);
            }
        }

        // The entry count precedes the entries; with zero entries the field stays null until
        // getCommonAttributes creates it.
        int mapSize = parcel.readInt();
        if (mapSize > 0) {
            ParcelableMapHelper.readMap(getCommonAttributes(), parcel, mapSize);
        }
    }

    public void setDocumentHeader(DocumentHeader documentHeader) {
        this.documentHeader = documentHeader;
    }

    /**
     * Lazily creates the map, so neither callers nor the ORM, which reads the column through this
     * getter, ever see null.
     */
    public HashMap<String, String> getCommonAttributes() {
        if (commonAttributes == null) {
            commonAttributes = new HashMap<>();
        }
        return commonAttributes;
    }

    public String getUid() {
        return uid;
    }

    public void setCommonAttributes(HashMap<String, String> commonAttributes) {
        this.commonAttributes = commonAttributes;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeValue(number);
        // -1 can never be an ordinal, so the reader can tell a null type apart from the first
        // constant.
        dest.writeInt(paymentType == null ? -1 : paymentType.ordinal());
        dest.writeString(paymentDesc);
        dest.writeString(currencyIsoCode);
        dest.writeSerializable(currencyRate);
        dest.writeSerializable(amount);
        dest.writeSerializable(localCurrAmount);

        // Registering the header under its uid lets the parcel constructor in this process find
        // the same object without a query.
        String documentHeaderUid = documentHeader == null ? null : documentHeader.getUid();
        dest.writeString(documentHeaderUid);
        if (!StringUtils.isEmpty(documentHeaderUid)) {
            DocumentHeader.registry.put(documentHeaderUid, documentHeader);
        }

        ParcelableMapHelper.writeMap(getCommonAttributes(), dest);
    }

    public static final CloudParcelableCreator<DocumentPayment> CREATOR = new CloudParcelableCreator<DocumentPayment>() {
        @Override
        public DocumentPayment createFromParcel(Parcel source) {
            return new DocumentPayment(source);
        }

        @Override
        public DocumentPayment[] newArray(int size) {
            return new DocumentPayment[size];
        }
    };
}
