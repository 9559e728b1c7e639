/*
 * Describes a unit of measure that is stored in the ORMLite table measurement_unit_items and
 * passed between components as a Parcelable. A static initializer creates eight built-in units
 * with fixed uids and indexes, then fills two lookup tables: one maps unit text to a point-of-sale
 * unit string, the other maps index to a merchant-portal MeasurementUnit. Display texts are looked
 * up at call time from Android string resources named after the unit text, through the application
 * context. Equality first compares uids and falls back to comparing the other fields only when
 * both uids are null.
 */
package com.telbelia.mpos.model.inventory;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.util.SparseArray;

import com.telbelia.cloud.merchantportal.MeasurementUnit;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.model2.CloudParcelable;
import com.telbelia.mpos.helpers.ParcelableMapHelper;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@DatabaseTable(tableName = "measurement_unit_items")
public class MeasurementUnitItem implements CloudParcelable {

    private static final String TAG = Log2.shortTagOf(MeasurementUnitItem.class);

    /**
     * Indexed column; the value also serves as the key into MEASUREMENT_UNITS_BY_INDEX for
     * toMeasurementUnit.
     */
    @DatabaseField(columnName = "index", index = true)
    private Integer index;

    /**
     * Primary key; with useGetSet, ORMLite reads and writes it through getUid and setUid.
     */
    @DatabaseField(columnName = "uid", id = true, useGetSet = true)
    private String uid;

    /**
     * The column width of 20 matches the length check in setText.
     */
    @DatabaseField(columnName = "text", width = 20)
    private String text;

    @DatabaseField(columnName = "decimal_places")
    private Integer decimalPlaces;

    /**
     * Stored as one serialized blob; going through setCommonAttributes means a null loaded from
     * the database becomes an empty map.
     */
    @DatabaseField(columnName = "common_attributes", dataType = DataType.SERIALIZABLE, useGetSet = true)
    private HashMap<String, String> commonAttributes;

    @DatabaseField(columnName = "timestamp")
    private Long timestamp;

    /**
     * Both tables are filled once in the static block and are only read afterwards.
     */
    private static final SparseArray<MeasurementUnit> MEASUREMENT_UNITS_BY_INDEX = new SparseArray<>();
    private static final Map<String, String> POS_UNITS_BY_TEXT = new HashMap<>(3);

    public static final MeasurementUnitItem DEFAULT_COMMON_UNITS;
    public static final MeasurementUnitItem LITER;
    public static final MeasurementUnitItem KILOGRAM;
    public static final MeasurementUnitItem HOUR;
    public static final MeasurementUnitItem METER;
    public static final MeasurementUnitItem KILOMETER;
    public static final MeasurementUnitItem PAIR;
    public static final MeasurementUnitItem OTHER;

    static {
        // Each constant first gets a random uid from the no-argument constructor, which the lines
        // below replace with a fixed string so the built-in units keep the same id across runs and
        // databases.
        DEFAULT_COMMON_UNITS = new MeasurementUnitItem();
        LITER = new MeasurementUnitItem();
        KILOGRAM = new MeasurementUnitItem();
        HOUR = new MeasurementUnitItem();
        METER = new MeasurementUnitItem();
        KILOMETER = new MeasurementUnitItem();
        PAIR = new MeasurementUnitItem();
        OTHER = new MeasurementUnitItem();

        String unitEn = "ks";
        DEFAULT_COMMON_UNITS.setUid("c1778ae1-12c7-4d18-a8e5-d029b9bbedc7");
        DEFAULT_COMMON_UNITS.setIndex(307985863);
        DEFAULT_COMMON_UNITS.setText(unitEn);
        DEFAULT_COMMON_UNITS.setDecimalPlaces(0);
        // Every built-in unit uses Long.MIN_VALUE as its timestamp.
        DEFAULT_COMMON_UNITS.setTimestamp(Long.MIN_VALUE);

        unitEn = "kg";
        KILOGRAM.setUid("a1116fb4-1554-4b54-8c52-907ed16afc89");
        KILOGRAM.setIndex(697384241);
        KILOGRAM.setText(unitEn);
        KILOGRAM.setDecimalPlaces(3);
        KILOGRAM.setTimestamp(Long.MIN_VALUE);

        unitEn = "l";
        LITER.setUid("df13hdf5-3286-6934-asd1-sd1f38q3h8rt");
        LITER.setIndex(965435484);
        LITER.setText(unitEn);
        LITER.setDecimalPlaces(3);
        LITER.setTimestamp(Long.MIN_VALUE);

        unitEn = "h";
        HOUR.setUid("be3067de-d76f-4240-9607-5a76937b8bdc");
        HOUR.setIndex(-4);
        HOUR.setText(unitEn);
        HOUR.setDecimalPlaces(3);
        HOUR.setTimestamp(Long.MIN_VALUE);

        unitEn = "m";
        METER.setUid("b44ec8f6-2a60-4134-9d52-4e10c8e864f6");
        METER.setIndex(-5);
        METER.setText(unitEn);
        METER.setDecimalPlaces(3);
        METER.setTimestamp(Long.MIN_VALUE);

        unitEn = "km";
        KILOMETER.setUid("07c56b86-ffe1-4ba8-9229-030b714a7496");
        KILOMETER.setIndex(-6);
        KILOMETER.setText(unitEn);
        KILOMETER.setDecimalPlaces(3);
        KILOMETER.setTimestamp(Long.MIN_VALUE);

        unitEn = "pr";
        PAIR.setUid("77c60f95-bb8c-4795-8a65-e8ccb6dab141");
        PAIR.setIndex(-7);
        PAIR.setText(unitEn);
        PAIR.setDecimalPlaces(0);
        PAIR.setTimestamp(Long.MIN_VALUE);

        unitEn = "et al.";
        OTHER.setUid("118fb4ec-d76a-4805-ba0b-6244320502f4");
        OTHER.setIndex(-8);
        OTHER.setText(unitEn);
        OTHER.setDecimalPlaces(0);
        OTHER.setTimestamp(Long.MIN_VALUE);

        // PAIR and OTHER get no entry here, so toPosUnit returns null for them and logs a warning.
        POS_UNITS_BY_TEXT.put("ks", "pc");
        POS_UNITS_BY_TEXT.put("kg", "kg");
        POS_UNITS_BY_TEXT.put("l", "l");
        POS_UNITS_BY_TEXT.put("h", "h");
        POS_UNITS_BY_TEXT.put("m", "m");
        POS_UNITS_BY_TEXT.put("km", "km");

        // All eight built-in units are registered, so toMeasurementUnit resolves each of them.
        MEASUREMENT_UNITS_BY_INDEX.put(DEFAULT_COMMON_UNITS.getIndex(), MeasurementUnit.PIECE);
        MEASUREMENT_UNITS_BY_INDEX.put(KILOGRAM.getIndex(), MeasurementUnit.KG);
        MEASUREMENT_UNITS_BY_INDEX.put(LITER.getIndex(), MeasurementUnit.L);
        MEASUREMENT_UNITS_BY_INDEX.put(HOUR.getIndex(), MeasurementUnit.H);
        MEASUREMENT_UNITS_BY_INDEX.put(METER.getIndex(), MeasurementUnit.M);
        MEASUREMENT_UNITS_BY_INDEX.put(KILOMETER.getIndex(), MeasurementUnit.KM);
        MEASUREMENT_UNITS_BY_INDEX.put(PAIR.getIndex(), MeasurementUnit.PAIR);
        MEASUREMENT_UNITS_BY_INDEX.put(OTHER.getIndex(), MeasurementUnit.OTHER);
    }

    /**
     * Reverse lookup by value: "pc" returns "ks" and "kg" returns "kg", while an unknown or null
     * argument returns null. The stored values are distinct, so the HashMap iteration order does
     * not change the result.
     */
    public static String fromText(String posUnit) {
        for (Map.Entry<String, String> e : POS_UNITS_BY_TEXT.entrySet()) {
            if (e.getValue().equals(posUnit)) {
                return e.getKey();
            }
        }
        return null;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setText(String text) {
        // null is accepted; any text longer than 20 characters is rejected before the field
        // changes.
        if (text != null && text.length() > 20) {
            throw new IllegalArgumentException("Text to long. Was" + text.length() + ", must be < 20." + " Text=" +
                    text);
        }
        this.text = text;
    }

    /**
     * For text "kg", this looks up a string resource named "kg_short"; getIdentifier returns 0
     * when no such resource exists, and the raw text is returned instead. It needs
     * SmartPosApp.getContext() to be available.
     */
    public String getShortText() {
        Context c = SmartPosApp.getContext();
        String packageName = c.getPackageName();
        Resources resources = c.getResources();
        int resId = resources.getIdentifier(text + "_short", "string", packageName);

        if (resId == 0) {
            return text;
        }
        return c.getString(resId);
    }

    public void setDecimalPlaces(Integer decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    /**
     * Same resource lookup as getShortText but with the suffix "_long", again falling back to the
     * raw text.
     */
    public String getLongText() {
        Context context = SmartPosApp.getContext();
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        int resId = resources.getIdentifier(text + "_long", "string", packageName);

        if (resId == 0) {
            return text;
        }
        return context.getString(resId);
    }

    /**
     * Looks up the unit text, not the index, so a custom unit whose text equals a built-in one
     * maps the same way.
     */
    public String toPosUnit() {
        String posUnit = POS_UNITS_BY_TEXT.get(text);
        if (posUnit == null) Log2.warn(TAG, "Unknown text '" + text + "'");
        return posUnit;
    }

    /**
     * The Integer index is unboxed for the SparseArray lookup, so a null index throws
     * NullPointerException; an index with no entry returns null.
     */
    public MeasurementUnit toMeasurementUnit() {
        return MEASUREMENT_UNITS_BY_INDEX.get(getIndex());
    }

    /**
     * Created lazily, so callers and writeToParcel never receive null.
     */
    public HashMap<String, String> getCommonAttributes() {
        if (commonAttributes == null) {
            commonAttributes = new HashMap<>();
        }
        return commonAttributes;
    }

    /**
     * null is replaced by a new empty map, which keeps the non-null rule of the getter.
     */
    public void setCommonAttributes(HashMap<String, String> m) {
        if (m == null) {
            this.commonAttributes = new HashMap<>();
        } else {
            this.commonAttributes = m;
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * ORMLite and the static block both construct through here, and then replace the random uid
     * with a stored or fixed value.
     */
    public MeasurementUnitItem() {
        setUid(UUID.randomUUID().toString());
    }

    /**
     * Returns the raw stored text, not the localized short or long form.
     */
    @Override
    public String toString() {
        return text;
    }

    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }

    public String getText() {
        return text;
    }

    @Override
    public int hashCode() {
        // When uid is set, the hash depends on uid alone, matching equals. Otherwise the fields
        // are folded with 31, and an empty attribute map counts as 0, the same as null.
        if (uid != null) return uid.hashCode();
        int result = 0;
        result = 31 * result + (index != null ? index.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (decimalPlaces != null ? decimalPlaces.hashCode() : 0);
        result = 31 * result + (commonAttributes == null || commonAttributes.isEmpty() ? 0 : commonAttributes.hashCode());
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MeasurementUnitItem that = (MeasurementUnitItem) o;

        // Matching non-null uids decide equality without comparing any other field.
        if (uid != null && uid.equals(that.uid)) {
            return true;
        }

        // A non-null uid that differs, or a null uid against a non-null one, returns false here,
        // so the checks below run only when both uids are null.
        if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
        if (decimalPlaces != null ? !decimalPlaces.equals(that.decimalPlaces) : that.decimalPlaces != null)
            return false;
        if (index != null ? !index.equals(that.index) : that.index != null) {
            return false;
        }

        // a null and an empty attribute map count as equal
        if (commonAttributes == null || commonAttributes.isEmpty()) {
            if (that.commonAttributes != null && !that.commonAttributes.isEmpty()) {
                return false;
            }
        } else if (!commonAttributes.equals(that.commonAttributes)) {
            return false;
        }

        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        return timestamp != null ? timestamp.equals(that.timestamp) : that.timestamp == null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeValue(index);
        dest.writeString(text);

        dest.writeValue(decimalPlaces);
        dest.writeValue(timestamp);

        // Calling the getter guarantees a non-null map, so an empty map is written even when none
        // was ever set.
        ParcelableMapHelper.writeMap(getCommonAttributes(), dest);
    }

    public static final CloudParcelable.CloudParcelableCreator<MeasurementUnitItem> CREATOR =
            new CloudParcelableCreator<MeasurementUnitItem>() {
                public MeasurementUnitItem createFromParcel(Parcel source) {
                    return new MeasurementUnitItem(source);
                }

                public MeasurementUnitItem[] newArray(int size) {
                    return new MeasurementUnitItem[size];
                }
            };

    /**
     * Reads back in the exact write order: uid, index, text, decimalPlaces, timestamp, then the
     * attribute entries.
     */
    private MeasurementUnitItem(Parcel in) {
        uid = in.readString();
        index = (Integer) in.readValue(Integer.class.getClassLoader());
        text = in.readString();

        decimalPlaces = (Integer) in.readValue(Integer.class.getClassLoader());
        timestamp = (Long) in.readValue(Long.class.getClassLoader());

        // The int read here is the entry count. With zero, no map is filled now, and
        // getCommonAttributes creates an empty one when it is first asked for.
        int commonAttribsCount = in.readInt();
        if (commonAttribsCount > 0)
            ParcelableMapHelper.readMap(getCommonAttributes(), in, commonAttribsCount);
    }

}
