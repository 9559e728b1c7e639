/*
 * Holds a shop's receipt identity: company, branch, address, currency, and the header and footer
 * lines printed on receipts, plus free-form attributes. The entity is persisted by ORMLite in the
 * shop_items table and moved between components as a CloudParcelable. Setters enforce the column
 * widths (250 characters, or 10 for the zip code) by throwing IllegalArgumentException. The header
 * and footer setters also check each stored line against a per-line limit from the app resources.
 * Lists and the attribute map are created lazily, and the parcel constructor must read fields in
 * the order writeToParcel writes them.
 */
package com.telbelia.mpos.model.shop;

import android.os.Parcel;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.model2.CloudParcelable;
import com.telbelia.mpos.helpers.ParcelableMapHelper;
import com.telbelia.mpos.util.StringUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import securetrading.mpos.trust.R;

@DatabaseTable(tableName = "shop_items")
public class ShopItem implements CloudParcelable {

    /**
     * Read from resources when the class first loads, so the application context must already be
     * available at that point.
     */
    private final static int maxCharsPerLine = SmartPosApp.getContext().getResources().getInteger(R.integer.max_characters_per_line_at_receipt);

    /**
     * ORMLite reaches this key through getUid and setUid (useGetSet), and it also serves as the
     * table's id column.
     */
    @DatabaseField(columnName = "uid", id = true, useGetSet = true)
    private String uid;

    @DatabaseField(columnName = "number")
    private Integer number;

    /**
     * Column name differs from the field name; the schema uses "text" for the company name.
     */
    @DatabaseField(columnName = "text", width = 250)
    private String companyName;

    @DatabaseField(columnName = "branch", width = 250)
    private String branchName;

    @DatabaseField(columnName = "street", width = 250)
    private String street;

    @DatabaseField(columnName = "city", width = 250)
    private String city;

    @DatabaseField(columnName = "zip_code", width = 10)
    private String zipCode;

    /**
     * Stored in the column named phone_number.
     */
    @DatabaseField(columnName = "phone_number", width = 250)
    private String branchId;

    /**
     * Both line lists are stored as serialised blobs, so only the list as a whole is written to
     * the database.
     */
    @DatabaseField(columnName = "top_lines", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> topLines;

    @DatabaseField(columnName = "bottom_lines", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> bottomLines;

    @DatabaseField(columnName = "currency_iso_code", width = 10)
    private String currencyIsoCode;

    @DatabaseField(columnName = "common_attributes", dataType = DataType.SERIALIZABLE, useGetSet = true)
    private HashMap<String, String> commonAttributes;

    /**
     * Carried through the parcel but never set here and not shown in toString.
     */
    @DatabaseField(columnName = "timestamp")
    private long timestamp;


    /**
     * Each new instance gets a fresh random uid. Rows loaded by ORMLite or unparcelled instances
     * end up with their stored uid instead.
     */
    public ShopItem() {
        setUid(UUID.randomUUID().toString());
    }


    public String getCompanyName() {
        return companyName;
    }


    /**
     * Every stored line must fit maxCharsPerLine, and the new line plus all stored lines must
     * total at most 250 characters; the check runs before any change. The sum includes a line that
     * index is about to replace. For example, stored lines of 100 and 120 characters plus a new
     * 40-character line make 260, so it throws. An index at or past the end appends rather than
     * placing the line at that position.
     */
    public void setTopLine(int index, String topLine) {
        if (topLines == null) {
            topLines = new ArrayList<>();
        }
        int characterCount = StringUtils.toStringSafe(topLine, false).length();
        for (String line : topLines) {
            int lineCharCount = line.length();
            if (lineCharCount > maxCharsPerLine) {
                throw new IllegalArgumentException(String.format("Header line '%s' too long. Has %d characters, maximum %s", line, lineCharCount, maxCharsPerLine));
            }
            characterCount += lineCharCount;
        }
        if (characterCount > 250) {
            throw new IllegalArgumentException("could not add '" + topLine + "' to top lines - top lines length exceeded. Max length=250. Was " + characterCount);
        }
        if (topLines.size() > index) {
            topLines.set(index, topLine);
        } else {
            topLines.add(topLine);
        }
    }

    /**
     * A null name is accepted; only a length over 250 is rejected.
     */
    public void setCompanyName(String companyName) {
        if (companyName != null && companyName.length() > 250) {
            throw new IllegalArgumentException("text is to long. Max length=250. Was " + companyName.length() + ". text='" + companyName + "'.");
        }
        this.companyName = companyName;
    }

    public String getBranchId() {
        return branchId;
    }

    /**
     * Works the same way as setTopLine but on the footer list: it checks the per-line limit on
     * stored lines and the 250-character total, then either replaces or appends.
     */
    public void setBottomLine(int index, String bottomLine) {
        if (bottomLines == null) {
            bottomLines = new ArrayList<>();
        }
        int characterCount = StringUtils.toStringSafe(bottomLine, false).length();
        for (String line : bottomLines) {
            int lineCharCount = line.length();
            if (lineCharCount > maxCharsPerLine) {
                throw new IllegalArgumentException(String.format("Footer line '%s' too long. Has %d characters, maximum %s", line, lineCharCount, maxCharsPerLine));
            }
            characterCount += line.length();
        }
        if (characterCount > 250) {
            throw new IllegalArgumentException("could not add '" + bottomLine + "' to bottom lines - bottom lines length exceeded. Max length=250. Was " + characterCount);
        }
        if (bottomLines.size() > index) {
            bottomLines.set(index, bottomLine);
        } else {
            bottomLines.add(bottomLine);
        }
    }

    /**
     * The 250-character limit matches the width of the phone_number column.
     */
    public void setBranchId(String branchId) {
        if (branchId != null && branchId.length() > 250) {
            throw new IllegalArgumentException("branchId is to long. Max length=250. Was " + branchId.length() + ". branchid='" + branchId + "'.");
        }
        this.branchId = branchId;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        if (branchName != null && branchName.length() > 250) {
            throw new IllegalArgumentException("branchName is to long. Max length=250. Was " + branchName.length() + ". branchName='" + branchName + "'.");
        }
        this.branchName = branchName;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored in the other. The number is read with readValue because writeValue can carry a null
     * Integer.
     */
    private ShopItem(Parcel in) {
        uid = in.readString();
        number = (Integer) in.readValue(Integer.class.getClassLoader());
        companyName = in.readString();
        branchName = in.readString();
        branchId = in.readString();
        street = in.readString();
        city = in.readString();
        zipCode = in.readString();
        currencyIsoCode = in.readString();

        // The lists are created before readList because readList appends into an existing list.
        topLines = new ArrayList<>();
        in.readList(topLines, null);

        bottomLines = new ArrayList<>();
        in.readList(bottomLines, null);

        timestamp = in.readLong();

        // A count of 0 leaves commonAttributes null; getCommonAttributes creates it on first use.
        int hashMapSize = in.readInt();
        if (hashMapSize > 0) {
            HashMap<String, String> map = getCommonAttributes();
            ParcelableMapHelper.readMap(map, in, hashMapSize);
        }
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        if (street != null && street.length() > 250) {
            throw new IllegalArgumentException("street is to long. Max length=250. Was " + street.length() + ". street='" + street + "'.");
        }
        this.street = street;
    }

    /**
     * Android uses this factory to rebuild ShopItem instances from a parcel through the private
     * constructor.
     */
    public static final CloudParcelableCreator<ShopItem> CREATOR = new CloudParcelableCreator<ShopItem>() {
        @Override
        public ShopItem createFromParcel(Parcel in) {
            return new ShopItem(in);
        }

        @Override
        public ShopItem[] newArray(int size) {
            return new ShopItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        if (city != null && city.length() > 250) {
            throw new IllegalArgumentException("city is to long. Max length=250. Was " + city.length() + ". city='" + city + "'.");
        }
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        // The limit of 10 matches the width of the zip_code column.
        if (zipCode != null && zipCode.length() > 10) {
            throw new IllegalArgumentException("zip code is to long. Max length=10. Was " + zipCode.length() + ". zip code='" + zipCode + "'.");
        }
        this.zipCode = zipCode;
    }

    /**
     * Returns a read-only view of the live list, so callers see later changes but must go through
     * setTopLine or clearTopLines to make them.
     */
    public List<String> getTopLines() {
        if (topLines == null) {
            topLines = new ArrayList<>();
        }
        return Collections.unmodifiableList(topLines);
    }

    /**
     * Returns the live map rather than a copy, so callers can add attributes directly.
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

    /**
     * Returns the same kind of read-only live view as getTopLines, here for the footer list.
     */
    public List<String> getBottomLines() {
        if (bottomLines == null) {
            bottomLines = new ArrayList<>();
        }
        return Collections.unmodifiableList(bottomLines);
    }

    /**
     * Clears in place when the list exists, so views already handed out by getBottomLines become
     * empty too.
     */
    public void clearBottomLines() {
        if (bottomLines == null) {
            bottomLines = new ArrayList<>();
        } else {
            bottomLines.clear();
        }
    }

    /**
     * Clears the header list in place, with the same effect on views already returned by
     * getTopLines.
     */
    public void clearTopLines() {
        if (topLines == null) {
            topLines = new ArrayList<>();
        } else {
            topLines.clear();
        }
    }

    /**
     * Stores the given map reference as is; a null is replaced lazily on the next
     * getCommonAttributes call.
     */
    public void setCommonAttributes(HashMap<String, String> commonAttributes) {
        this.commonAttributes = commonAttributes;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "ShopItem{" +
                "bottomLines=" + bottomLines +
                ", topLines=" + topLines +
                ", currencyIsoCode='" + currencyIsoCode + '\'' +
                ", zipCode='" + zipCode + '\'' +
                ", city='" + city + '\'' +
                ", street='" + street + '\'' +
                ", branchName='" + branchName + '\'' +
                ", branchId='" + branchId + '\'' +
                ", companyName='" + companyName + '\'' +
                ", number=" + number +
                ", uid='" + uid + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeValue(number);
        dest.writeString(companyName);
        dest.writeString(branchName);
        dest.writeString(branchId);
        dest.writeString(street);
        dest.writeString(city);
        dest.writeString(zipCode);
        dest.writeString(currencyIsoCode);
        dest.writeList(topLines);
        dest.writeList(bottomLines);
        dest.writeLong(timestamp);
        ParcelableMapHelper.writeMap(getCommonAttributes(), dest);
    }

}
