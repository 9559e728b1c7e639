/*
 * A sales document header stored through ORMLite, holding numbering, the date, totals, a VAT table
 * keyed by rate, string attributes, and eagerly loaded child collections of items and payments.
 * getItems and getPayments wrap the database-backed foreign collection in a local list that also
 * applies additions and clears to that collection. When no foreign collection is assigned yet, one
 * is requested from the document header DAO on demand. The object also travels as a Parcel:
 * writeToParcel and the private constructor share one field order. Children read from a Parcel are
 * linked back to this header but kept in plain lists.
 */
package com.telbelia.mpos.model.receipt;

import android.os.Parcel;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.model2.CloudParcelable;
import com.telbelia.mpos.database.DatabaseHelperProvider;
import com.telbelia.mpos.helpers.ParcelableMapHelper;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Document header stored in the database
 */

@DatabaseTable(tableName = DocumentHeader.TABLE_NAME)
public class DocumentHeader implements CloudParcelable {

  public static final String TABLE_NAME = "document_headers";

  public static final String COLUMN_UID = "uid";
  public static final String COLUMN_UID_ORIGINAL = "uid_original";
  public static final String COLUMN_DOCUMENT_TYPE = "document_type";
  public static final String COLUMN_SHOP_NUMBER = "shop_number";
  public static final String COLUMN_POS_NUMBER = "pos_number";
  public static final String COLUMN_SELLER_NUMBER = "seller_number";
  public static final String COLUMN_DOCUMENT_NUMBER = "document_number";
  public static final String COLUMN_ORIGINAL_DOCUMENT_NUMBER = "original_document_number";
  public static final String COLUMN_FIN_BALANCE_NUMBER = "fin_balance_number";
  public static final String COLUMN_DOCUMENT_DATE = "document_date";
  public static final String COLUMN_TOTAL_PRICE_WITH_VAT = "total_price_with_vat";
  public static final String COLUMN_TOTAL_VAT = "total_vat";
  public static final String COLUMN_VAT_TABLE = "vat_table";
  public static final String COLUMN_ITEMS = "items";
  public static final String COLUMN_PAYMENTS = "payments";
  public static final String COLUMN_NOTE = "note";
  public static final String COLUMN_COMMON_ATTRIBUTES = "common_attributes";

  public static final Map<String, DocumentHeader> registry = new HashMap<>();

  @DatabaseField(columnName = COLUMN_UID, useGetSet = true, id = true)
  private String uid;

  @DatabaseField(columnName = COLUMN_UID_ORIGINAL, useGetSet = true)
  private String uidOriginal;

  @DatabaseField(columnName = COLUMN_DOCUMENT_TYPE)
  private DocumentType documentType;

  @DatabaseField(columnName = COLUMN_SHOP_NUMBER, width = 20)
  private String shopNumber;

  @DatabaseField(columnName = COLUMN_POS_NUMBER, dataType = DataType.BIG_INTEGER)
  private BigInteger posNumber;

  @DatabaseField(columnName = COLUMN_SELLER_NUMBER, dataType = DataType.BIG_INTEGER)
  private BigInteger sellerNumber;

  @DatabaseField(columnName = COLUMN_DOCUMENT_NUMBER, dataType = DataType.BIG_INTEGER, unique = true)
  private BigInteger documentNumber;

  @DatabaseField(columnName = COLUMN_ORIGINAL_DOCUMENT_NUMBER, dataType = DataType.BIG_INTEGER)
  private BigInteger originalDocumentNumber;

  @DatabaseField(columnName = COLUMN_FIN_BALANCE_NUMBER, dataType = DataType.BIG_INTEGER)
  private BigInteger finBalanceNumber;

  @DatabaseField(columnName = COLUMN_DOCUMENT_DATE)
  private Date documentDate;

  @DatabaseField(columnName = COLUMN_TOTAL_PRICE_WITH_VAT)
  private BigDecimal totalPriceWithVat;

  @DatabaseField(columnName = COLUMN_TOTAL_VAT)
  private BigDecimal totalVat;

  @DatabaseField(columnName = COLUMN_VAT_TABLE, dataType = DataType.SERIALIZABLE)
  private HashMap<BigDecimal, BigDecimal> vatTable;

  /**
   * Filled by ORMLite when a header is loaded, since eager is set; it is null on a header built by
   * the constructor or read from a Parcel, until loadItems assigns an empty one.
   */
  @ForeignCollectionField(columnName = COLUMN_ITEMS, eager = true)
  private ForeignCollection<DocumentItem> itemsCollection;

  @ForeignCollectionField(columnName = COLUMN_PAYMENTS, eager = true)
  private ForeignCollection<DocumentPayment> paymentsCollection;

  @DatabaseField(columnName = COLUMN_NOTE, width = 250)
  private String note;

  @DatabaseField(columnName = COLUMN_COMMON_ATTRIBUTES, dataType = DataType.SERIALIZABLE, useGetSet = true)
  private HashMap<String, String> commonAttributes;

  /**
   * Local view returned by getItems; it is null until first requested, or a plain list when the
   * header comes from a Parcel.
   */
  private List<DocumentItem> itemList;

  private List<DocumentPayment> paymentList;

  /**
   * A new header gets a random UUID uid, which passes setUid's format check.
   */
  public DocumentHeader() {
    setUid(UUID.randomUUID().toString());
  }

  private DocumentHeader(Parcel in) {
    uid = in.readString();
    uidOriginal = in.readString();
    int docTypeValue = in.readInt();
    // The type travels as its ordinal, with -1 for null, so reordering the DocumentType constants
    // changes what an already parcelled value means.
    this.documentType = docTypeValue == -1 ? null : DocumentType.values()[docTypeValue];
    shopNumber = in.readString();
    // Numbers, totals and the VAT table travel as Java serializables, and a null written here
    // reads back as null.
    posNumber = (BigInteger) in.readSerializable();
    sellerNumber = (BigInteger) in.readSerializable();
    documentNumber = (BigInteger) in.readSerializable();
    originalDocumentNumber = (BigInteger) in.readSerializable();
    finBalanceNumber = (BigInteger) in.readSerializable();
    long tempDd = in.readLong();
    this.documentDate = tempDd == -1 ? null : new Date(tempDd);
    totalPriceWithVat = (BigDecimal) in.readSerializable();
    totalVat = (BigDecimal) in.readSerializable();
    vatTable = (HashMap<BigDecimal, BigDecimal>) in.readSerializable();
    note = in.readString();

    // Each child read back gets this header set as its parent. The result is a plain ArrayList, so
    // later adds on a parcelled header do not reach any foreign collection; a size of 0 gives an
    // empty list, not null.
    int itemListSize = in.readInt();
    itemList = new ArrayList<>(itemListSize);
    for (int i = 0; i < itemListSize; i++) {
      DocumentItem doc = in.readParcelable(DocumentItem.class.getClassLoader());
      doc.setDocumentHeader(this);
      itemList.add(doc);
    }
    int paymentListSize = in.readInt();
    paymentList = new ArrayList<>(paymentListSize);
    for (int i = 0; i < paymentListSize; i++) {
      DocumentPayment doc = in.readParcelable(DocumentPayment.class.getClassLoader());
      doc.setDocumentHeader(this);
      paymentList.add(doc);
    }

    // With no entries, the attribute map stays null here until getCommonAttributes creates it.
    int commonMapSize = in.readInt();
    if (commonMapSize > 0) {
      ParcelableMapHelper.readMap(getCommonAttributes(), in, commonMapSize);
    }
  }

  public static final CloudParcelableCreator<DocumentHeader> CREATOR = new CloudParcelableCreator<DocumentHeader>() {

    @Override
    public DocumentHeader createFromParcel(Parcel in) {
      return new DocumentHeader(in);
    }

    @Override
    public DocumentHeader[] newArray(int size) {
      return new DocumentHeader[size];
    }
  };

  public BigInteger getDocumentNumber() {
    return documentNumber;
  }

  public void setDocumentType(DocumentType documentType) {
    this.documentType = documentType;
  }

  public void setTotalPriceWithVat(BigDecimal totalPriceWithVat) {
    this.totalPriceWithVat = totalPriceWithVat;
  }

  public void setDocumentNumber(BigInteger documentNumber) {
    this.documentNumber = documentNumber;
  }

  /**
   * Asks the DAO to create an empty foreign collection and assign it to the COLUMN_ITEMS field of
   * this object; a failing SQL call is swallowed, so the method can still return null.
   */
  private ForeignCollection<DocumentItem> loadItems() {
    if (itemsCollection == null) {
      try {
        // Assign an empty foreign collection of items
        new DatabaseHelperProvider().getHelper(SmartPosApp.getContext()).getDocumentHeaderDao().assignEmptyForeignCollection(this, COLUMN_ITEMS);
      } catch (SQLException ignored) {
      }
    }
    return itemsCollection;
  }

  /**
   * Same as loadItems, but for the payments collection.
   */
  private ForeignCollection<DocumentPayment> loadPayments() {
    if (paymentsCollection == null) {
      try {
        // Assign an empty foreign collection of payments
        new DatabaseHelperProvider().getHelper(SmartPosApp.getContext()).getDocumentHeaderDao().assignEmptyForeignCollection(this, COLUMN_PAYMENTS);
      } catch (SQLException ignored) {
      }
    }
    return paymentsCollection;
  }

  public void setDocumentDate(Date documentDate) {
    this.documentDate = documentDate;
  }

  public void setVatTable(HashMap<BigDecimal, BigDecimal> vatTable) {
    this.vatTable = vatTable;
  }

  public BigInteger getOriginalDocumentNumber() {
    return originalDocumentNumber;
  }

  public void setTotalVat(BigDecimal totalVat) {
    this.totalVat = totalVat;
  }

  /**
   * Stored under the key selectedVatValue as a plain-notation string; the value must be non-null.
   */
  public void setSelectedVatValue(BigDecimal value) {
    getCommonAttributes().put("selectedVatValue", value.toPlainString());
  }

  public void setOriginalDocumentNumber(BigInteger originalDocumentNumber) {
    this.originalDocumentNumber = originalDocumentNumber;
  }

  public BigInteger getFinBalanceNumber() {
    return finBalanceNumber;
  }

  public void setFinBalanceNumber(BigInteger finBalanceNumber) {
    this.finBalanceNumber = finBalanceNumber;
  }

  public BigDecimal getTotalVat() {
    return totalVat;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The first call copies the current foreign collection, loaded or freshly assigned, into an
   * ItemsArrayList; later calls return that same list.
   */
  public Collection<DocumentItem> getItems() {
    if (itemList == null) {
      itemList = new ItemsArrayList(loadItems());
    }
    return itemList;
  }

  /**
   * Built on first call in the same way as getItems, over the payments collection.
   */
  public Collection<DocumentPayment> getPayments() {
    if (paymentList == null) {
      paymentList = new PaymentsArrayList(loadPayments());
    }
    return paymentList;
  }

  public Map<BigDecimal, BigDecimal> getVatTable() {
    return vatTable;
  }

  public HashMap<String, String> getCommonAttributes() {
    if (commonAttributes == null) {
      commonAttributes = new HashMap<String, String>();
    }
    return commonAttributes;
  }

  public String getUid() {
    return uid;
  }

  public String getUidOriginal() {
    return uidOriginal;
  }

  /**
   * Reads back what setSelectedVatValue stored, keeping its scale, so a stored 21.00 returns as
   * 21.00; a missing key gives null.
   */
  public BigDecimal getSelectedVatValue() {
    final String selectedVatValueString = (String) getCommonAttributes().get("selectedVatValue");
    return selectedVatValueString == null ? null : new BigDecimal(selectedVatValueString);
  }

  /**
   * Unlike the getter, this accepts null, and the next getCommonAttributes call then creates an
   * empty map.
   */
  public void setCommonAttributes(HashMap<String, String> commonAttributes) {
    this.commonAttributes = commonAttributes;
  }

  public void setUid(String uid) {
    // UUID.fromString is called only so that a malformed uid throws IllegalArgumentException
    // before it is assigned; null is allowed.
    if (uid != null) UUID.fromString(uid);
    this.uid = uid;
  }

  public void setUidOriginal(String uidOriginal) {
    // Same format check as setUid; null is allowed.
    if (uidOriginal != null) UUID.fromString(uidOriginal);
    this.uidOriginal = uidOriginal;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(uid);
    dest.writeString(uidOriginal);
    dest.writeInt(this.documentType == null ? -1 : this.documentType.ordinal());
    dest.writeString(shopNumber);
    dest.writeSerializable(posNumber);
    dest.writeSerializable(sellerNumber);
    dest.writeSerializable(documentNumber);
    dest.writeSerializable(originalDocumentNumber);
    dest.writeSerializable(finBalanceNumber);
    // -1 marks a null date, which the constructor turns back into null.
    dest.writeLong(documentDate != null ? documentDate.getTime() : -1);
    dest.writeSerializable(totalPriceWithVat);
    dest.writeSerializable(totalVat);
    dest.writeSerializable(vatTable);
    dest.writeString(note);

    // Counts come from the database-backed collections, or from the local lists when there is no
    // collection; when neither exists, 0 entries are written.
    Collection<DocumentItem> items = itemsCollection != null ? itemsCollection : itemList;
    int collSize = items == null ? 0 : items.size();
    dest.writeInt(collSize);
    if (collSize > 0) {
      for (DocumentItem doc : items) {
        // writeParcelable records each child's class along with its data, which readParcelable in
        // the constructor relies on.
        dest.writeParcelable(doc, flags);
      }
    }
    Collection<DocumentPayment> payments = paymentsCollection != null ? paymentsCollection : paymentList;
    collSize = payments == null ? 0 : payments.size();
    dest.writeInt(collSize);
    if (collSize > 0) {
      for (DocumentPayment doc : payments) {
        dest.writeParcelable(doc, flags);
      }
    }

    // Goes through the getter, so an empty map is written instead of null, matching the count the
    // constructor reads.
    ParcelableMapHelper.writeMap(getCommonAttributes(), dest);
  }

  /**
   * List over the items foreign collection: it holds a copy taken at construction, and adds and
   * clears are also applied to the foreign collection, which ORMLite backs with the items table.
   * Other changes, such as remove or set, touch only the local list.
   */
  private class ItemsArrayList extends ArrayList {
    public ItemsArrayList(Collection<DocumentItem> collection) {
      super(collection);
    }

    /**
     * The local list takes the item even if it is already there, while the foreign collection gets
     * it only when contains finds no equal item; the result is always true.
     */
    public boolean addItem(DocumentItem item) {
      super.add(item);
      if (!loadItems().contains(item)) {
        loadItems().add(item);
      }
      return true;
    }

    @Override
    public boolean add(Object object) {
      return addItem((DocumentItem) object);
    }

    /**
     * ArrayList.addAll returns false for an empty argument, so nothing is passed on then;
     * otherwise each item missing from the foreign collection is appended to it, ignoring the
     * index.
     */
    @Override
    public boolean addAll(int index, Collection collection) {
      if (super.addAll(index, collection)) {
        for (DocumentItem item : (Collection<DocumentItem>) collection) {
          if (!loadItems().contains(item)) {
            loadItems().add(item);
          }
        }
        return true;
      }
      return false;
    }

    @Override
    public boolean addAll(Collection collection) {
      if (super.addAll(collection)) {
        for (DocumentItem item : (Collection<DocumentItem>) collection) {
          if (!loadItems().contains(item)) {
            loadItems().add(item);
          }
        }
        return true;
      }
      return false;
    }

    /**
     * Empties the local list first and then the foreign collection.
     */
    @Override
    public void clear() {
      super.clear();
      loadItems().clear();
    }
  }

  /**
   * Payments counterpart of ItemsArrayList, with the same rules for adds and clear.
   */
  private class PaymentsArrayList extends ArrayList {
    public PaymentsArrayList(Collection<DocumentPayment> collection) {
      super(collection);
    }

    public boolean addPayment(DocumentPayment paymentItem) {
      super.add(paymentItem);
      if (!loadPayments().contains(paymentItem)) {
        loadPayments().add(paymentItem);
      }
      return true;
    }

    @Override
    public boolean add(Object object) {
      return addPayment((DocumentPayment) object);
    }

    @Override
    public boolean addAll(int index, Collection collection) {
      if (super.addAll(index, collection)) {
        for (DocumentPayment item : (Collection<DocumentPayment>) collection) {
          if (!loadPayments().contains(item)) {
            loadPayments().add(item);
          }
        }
        return true;
      }
      return false;
    }

    @Override
    public boolean addAll(Collection collection) {
      if (super.addAll(collection)) {
        for (DocumentPayment item : (Collection<DocumentPayment>) collection) {
          if (!loadPayments().contains(item)) {
            loadPayments().add(item);
          }
        }
        return true;
      }
      return false;
    }

    @Override
    public void clear() {
      super.clear();
      loadPayments().clear();
    }
  }
}
