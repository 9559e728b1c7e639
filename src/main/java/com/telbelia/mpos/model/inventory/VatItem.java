/*
 * A VAT rate record with a uid, an optional index, a rate value, a validity window, string
 * attributes, a change timestamp and a cloud-sync flag. ORMLite field annotations store it in a
 * table, and it travels between Android components as a Parcel. writeToParcel and the private
 * Parcel constructor must handle the same fields in the same order, using -1 or an empty string to
 * mark nulls. Items sort by rate value, while equality and hashing are decided by the uid first.
 * The rate can also be turned into cloud types.
 */
package com.telbelia.mpos.model.inventory;

import android.os.Parcel;

import com.telbelia.cloud.merchantportal.ConfigurationVatRate;
import com.telbelia.cloud.merchantportal.DecimalNumber;
import com.telbelia.mpos.cloud.CloudMapper;
import com.telbelia.mpos.cloud.model2.CloudParcelable;
import com.telbelia.mpos.helpers.ParcelableMapHelper;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Value holder class for VAT info.
 */

@DatabaseTable(tableName = VatItem.TABLE_NAME)
public class VatItem implements CloudParcelable, Comparable {

  private static final String TAG = Log2.shortTagOf(VatItem.class);

  public static final String TABLE_NAME = "vat_items";

  public static final String COLUMN_UID = "uid";
  public static final String COLUMN_INDEX = "index";
  public static final String COLUMN_VALUE = "value";
  public static final String COLUMN_VALID_SINCE = "valid_since";
  public static final String COLUMN_VALID_TILL = "valid_till";
  public static final String COLUMN_COMMON_ATTRIBUTES = "common_attributes";
  public static final String COLUMN_TIMESTAMP = "timestamp";
  public static final String COLUMN_IS_CLOUD_SYNCHRONIZED = "is_cloud_synchronized";

  /**
   * Shared fallback item set up by the static block: a fixed uid, a zero rate, the lowest possible
   * index and timestamp, and validity from the epoch to the largest representable date.
   */
  public static final VatItem DEFAULT = new VatItem();

  static {
    DEFAULT.setUid("51a7e817-3d90-4bfd-8ea0-5d166a31a3c7");
    DEFAULT.setValue(BigDecimal.ZERO);
    DEFAULT.setIndex(Integer.MIN_VALUE);
    DEFAULT.setValidSince(new Date(0));
    DEFAULT.setValidTill(new Date(Long.MAX_VALUE));
    DEFAULT.setTimestamp(Long.MIN_VALUE);
  }

  /**
   * Used for storing item's data in database
   */
  @DatabaseField(columnName = COLUMN_UID, id = true, useGetSet = true)
  private String uid;

  /**
   * Explicitly specified index
   */
  @DatabaseField(columnName = COLUMN_INDEX, index = true)
  private Integer index;

  @DatabaseField(columnName = COLUMN_VALUE)
  private BigDecimal value;

  @DatabaseField(columnName = COLUMN_VALID_SINCE)
  private Date validSince;

  @DatabaseField(columnName = COLUMN_VALID_TILL)
  private Date validTill;

  @DatabaseField(columnName = COLUMN_COMMON_ATTRIBUTES, dataType = DataType.SERIALIZABLE, useGetSet = true)
  private HashMap<String, String> commonAttributes;

  /**
   * Timestamp of VAT item's last change
   */
  @DatabaseField(columnName = COLUMN_TIMESTAMP)
  private Long timestamp;

  /**
   * Used for storing item's 'is cloud synchronized' state in database
   */
  @DatabaseField(columnName = COLUMN_IS_CLOUD_SYNCHRONIZED)
  private boolean cloudSynchronized;

  /**
   * A new item gets a random UUID string as its uid and starts out marked as cloud-synchronized;
   * DEFAULT is built this way and then given its fixed uid.
   */
  public VatItem() {
    setUid(UUID.randomUUID().toString());
    setCloudSynchronized(true);
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them; changing one side without the
   * other shifts every later read.
   */
  private VatItem(Parcel in) {
    uid = in.readString();
    index = (Integer) in.readValue(Integer.class.getClassLoader());
    String vatValue = in.readString();
    // An empty string stands for a null value; any other string is parsed back with its scale, so
    // 20.00 returns as 20.00, not 20.
    if (!vatValue.isEmpty()) value = new BigDecimal(vatValue);
    long tempDvs = in.readLong();
    // -1 marks a null date, so a validSince at the epoch (0) survives but a date of -1 ms would
    // come back null.
    validSince = tempDvs == -1 ? null : new Date(tempDvs);
    long tempDvt = in.readLong();
    validTill = tempDvt == -1 ? null : new Date(tempDvt);
    timestamp = in.readLong();
    // The timestamp uses the same -1 sentinel; DEFAULT's Long.MIN_VALUE is not -1, so it survives
    // the round trip.
    if (timestamp.equals(-1L)) {
      timestamp = null;
    }
    cloudSynchronized = in.readByte() == 1;
    // The int read here is the entry count that readMap uses to fill the lazily created map; a
    // count of 0 leaves an empty map through setCommonAttributes(null).
    int commonMapSize = in.readInt();
    if (commonMapSize > 0) {
      ParcelableMapHelper.readMap(getCommonAttributes(), in, commonMapSize);
    } else {
      setCommonAttributes(null);
    }
  }

  /**
   * Compares by vat items by values
   *
   * @param another VAT item being compared
   * @return zero if items has the same vat value,
   * an integer less than zero if this item has smaller value,
   * an integer greater than zero if this item has greater value,
   * -1 if this item value is null,
   * 1 if another items value is null
   */
  public int compareByValue(VatItem another) {
    // A null own value sorts first even when the other value is also null. Otherwise
    // BigDecimal.compareTo ignores scale, so 20 and 20.00 compare as 0, and 5 against 20 gives a
    // negative result.
    if (getValue() == null) return -1;
    if (another.getValue() == null) return 1;
    return getValue().compareTo(another.getValue());
  }

  public static final CloudParcelableCreator<VatItem> CREATOR = new CloudParcelableCreator<VatItem>() {
    @Override
    public VatItem createFromParcel(Parcel in) {
      return new VatItem(in);
    }

    @Override
    public VatItem[] newArray(int size) {
      return new VatItem[size];
    }
  };

  public void setIndex(Integer index) {
    this.index = index;
  }

  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  public BigDecimal getValue() {
    return value;
  }

  public void setValue(BigDecimal value) {
    this.value = value;
  }

  public Date getValidSince() {
    return validSince;
  }

  public void setValidSince(Date validSince) {
    this.validSince = validSince;
  }

  public Date getValidTill() {
    return validTill;
  }

  public void setValidTill(Date validTill) {
    this.validTill = validTill;
  }

  public boolean isCloudSynchronized() {
    return cloudSynchronized;
  }

  public void setCloudSynchronized(boolean cloudSynchronized) {
    this.cloudSynchronized = cloudSynchronized;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  DecimalNumber toDecimalNumber() {
    final int decPlaces = 2;
    // The value must be non-null. It is rounded half up to two places and stored as hundredths:
    // 19.995 becomes 20.00 and then 2000 over 100; 7.125 becomes 7.13 and then 713.
    BigDecimal bd = this.value.setScale(decPlaces, RoundingMode.HALF_UP);
    return new DecimalNumber(bd.multiply(BigDecimal.valueOf(100L)).longValue(), 100);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    VatItem vatItem = (VatItem) o;

    // Two items with the same non-null uid are equal whatever their other fields hold.
    if (uid != null && uid.equals(vatItem.uid)) {
      return true;
    }
    // Past this point the uids differ or this uid is null; the uid check below rejects every case
    // except both uids being null.
    if (cloudSynchronized != vatItem.cloudSynchronized) return false;

    if (index != null ? !index.equals(vatItem.index) : vatItem.index != null) return false;
    if (timestamp != null ? !timestamp.equals(vatItem.timestamp) : vatItem.timestamp != null) return false;

    //no or invalid UIDs - look deeper
    if (uid != null && uid.equals(vatItem.uid)) return true;
    if (uid != null ? !uid.equals(vatItem.uid) : vatItem.uid != null) return false;
    // A null map and an empty map count as the same.
    if (commonAttributes != null && !commonAttributes.isEmpty() ? !commonAttributes.equals(vatItem.commonAttributes)
        : (vatItem.commonAttributes != null && !vatItem.commonAttributes.isEmpty())) {
      return false;
    }
    if (validSince != null ? !validSince.equals(vatItem.validSince) : vatItem.validSince != null) return false;
    if (validTill != null ? !validTill.equals(vatItem.validTill) : vatItem.validTill != null) return false;
    // BigDecimal.equals is scale-sensitive, so values 20 and 20.00 make items unequal here even
    // though compareByValue finds them equal.
    if (value != null ? !value.equals(vatItem.value) : vatItem.value != null) return false;

    return true;
  }

  public ConfigurationVatRate toConfigurationVatRate() {
    // A missing index is sent as -1; the rate goes through the cloud mapper with 2 as its second
    // argument.
    return new ConfigurationVatRate(index == null ? -1 : index, CloudMapper.toCloudDecimalNumber(value, 2));
  }

  public HashMap<String, String> getCommonAttributes() {
    // Created on first access, so callers and writeToParcel always get a map.
    if (commonAttributes == null) {
      commonAttributes = new HashMap<String, String>();
    }
    return commonAttributes;
  }

  public String getUid() {
    return uid;
  }

  @Override
  public int hashCode() {
    // An equal non-null uid decides equality on its own, so it alone decides the hash too.
    if (uid != null) return uid.hashCode();
    int result = 0;

    result = 31 * result + (cloudSynchronized ? 1 : 0);
    result = 31 * result + (index != null ? index.hashCode() : 0);
    result = 31 * result + (value != null ? value.hashCode() : 0);
    result = 31 * result + (validSince != null ? validSince.hashCode() : 0);
    result = 31 * result + (validTill != null ? validTill.hashCode() : 0);
    // An empty map hashes like a null one, matching equals.
    result = 31 * result + (commonAttributes != null && !commonAttributes.isEmpty() ? commonAttributes.hashCode() : 0);
    result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
    return result;
  }

  public void setCommonAttributes(HashMap<String, String> commonAttributes) {
    // Null is replaced by a new empty map, so the field holds a map after this call.
    this.commonAttributes = (commonAttributes == null) ? new HashMap<String, String>() : commonAttributes;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  @Override
  public String toString() {
    return "VatItem{" + ", uid='" + uid + '\'' + ", index=" + index + ", value=" + value + ", validSince=" + validSince + ", validTill=" + validTill
        + ", timestamp=" + timestamp + ", commonAttributeHolder=" + commonAttributes + '}';
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(uid);
    dest.writeValue(index);
    // A null value is written as an empty string, and any other value in plain notation without an
    // exponent, which the Parcel constructor parses back.
    dest.writeString(value == null ? "" : value.toPlainString());
    dest.writeLong(validSince != null ? validSince.getTime() : -1);
    dest.writeLong(validTill != null ? validTill.getTime() : -1);
    dest.writeLong(timestamp != null ? timestamp : -1);
    dest.writeByte(cloudSynchronized ? (byte) 1 : (byte) 0);
    ParcelableMapHelper.writeMap(getCommonAttributes(), dest);
  }

  @Override
  public int compareTo(Object another) {
    // Any argument that is not a VatItem throws ClassCastException at the cast.
    return compareByValue((VatItem) another);
  }
}
