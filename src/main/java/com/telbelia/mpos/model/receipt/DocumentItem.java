/*
 * Holds one line of a receipt document, both as an ORMLite row in document_items and as a parcel.
 * An item starts with a random UUID and can be filled from an inventory goods item or copied from
 * another item under a new UUID. writeToParcel and the private parcel constructor must handle the
 * same fields in the same order. The owning header travels only as its uid. The writer puts the
 * header object into the static DocumentHeader.registry, and the reader takes that same instance
 * from the registry, falling back to a database lookup by uid.
 */
package com.telbelia.mpos.model.receipt;

import android.os.Parcel;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.model2.CloudParcelable;
import com.telbelia.mpos.database.DocumentHeaderProvider;
import com.telbelia.mpos.helpers.ParcelableMapHelper;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.util.StringUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.UUID;

@DatabaseTable(tableName = "document_items")
public class DocumentItem implements CloudParcelable {

    /**
     * Primary key, set to a random UUID string by the no-arg constructor rather than by the
     * database; useGetSet makes ORMLite go through getUid and setUid.
     */
    @DatabaseField(columnName = "uid", id = true, useGetSet = true)
    private String uid;
    /**
     * Only the header's id is stored in this column; foreignAutoRefresh makes ORMLite load the
     * full header whenever an item is read from the database.
     */
    @DatabaseField(columnName = "document_header_id", foreign = true, foreignAutoRefresh = true)
    private DocumentHeader documentHeader;
    @DatabaseField(columnName = "number")
    private Integer number;
    @DatabaseField(columnName = "anr")
    private String anrCode;
    @DatabaseField(columnName = "ean")
    private String ean;
    @DatabaseField(columnName = "text")
    private String text;
    @DatabaseField(columnName = "size")
    private String size;
    @DatabaseField(columnName = "colour")
    private String colour;
    @DatabaseField(columnName = "vat_index")
    private BigDecimal vatIndex;
    @DatabaseField(columnName = "quantity")
    private BigDecimal quantity;
    @DatabaseField(columnName = "price_with_vat")
    private BigDecimal priceWithVat;
    @DatabaseField(columnName = "measurement_unit_text")
    private String measurementUnitText;
    @DatabaseField(columnName = "measurement_unit_scale")
    private Integer measurementUnitScale;
    @DatabaseField(columnName = "total_price_vat_rounded")
    private BigDecimal totalPriceVatRounded;
    @DatabaseField(columnName = "total_vat")
    private BigDecimal totalVat;
    @DatabaseField(columnName = "total_discount")
    private BigDecimal totalDiscount;
    @DatabaseField(columnName = "currency")
    private String currency;
    /**
     * Stored as a Java-serialized map blob; with useGetSet the ORM reads it through
     * getCommonAttributes, so a null field is written as an empty map.
     */
    @DatabaseField(columnName = "common_attributes", dataType = DataType.SERIALIZABLE, useGetSet = true)
    private HashMap<String, String> commonAttributes;

    /**
     * The other constructors call this first, so every item starts with its own uid.
     */
    public DocumentItem() {
        this.setUid(UUID.randomUUID().toString());
    }

    /**
     * Each read must match the type and position of the matching write in writeToParcel, so a new
     * field has to be added to both at the same place.
     */
    private DocumentItem(Parcel parcel) {
        uid = parcel.readString();
        // readValue pairs with writeValue, which tags the type, so a null number survives the
        // round trip; measurementUnitScale uses a plain int and always comes back non-null.
        number = (Integer) parcel.readValue(Integer.class.getClassLoader());
        anrCode = parcel.readString();
        ean = parcel.readString();
        text = parcel.readString();
        size = parcel.readString();
        colour = parcel.readString();
        vatIndex = (BigDecimal) parcel.readSerializable();
        quantity = (BigDecimal) parcel.readSerializable();
        totalDiscount = (BigDecimal) parcel.readSerializable();
        priceWithVat = (BigDecimal) parcel.readSerializable();
        totalPriceVatRounded = (BigDecimal) parcel.readSerializable();
        totalVat = (BigDecimal) parcel.readSerializable();
        currency = parcel.readString();
        measurementUnitText = parcel.readString();
        measurementUnitScale = parcel.readInt();

        // Resolve the header from the in-memory registry first, then from the database
        String documentHeaderUid = parcel.readString();
        if (!StringUtils.isEmpty(documentHeaderUid)) {
            documentHeader = DocumentHeader.registry.get(documentHeaderUid);
            if (documentHeader == null) {
                // This database lookup runs on the unparceling thread and is used whenever the
                // registry has no entry for the uid, for example in a process that never wrote the
                // parcel.
                documentHeader = new DocumentHeaderProvider(SmartPosApp.getContext()).getByCode(documentHeaderUid);
            }
        }

        // The entry count comes before the entries; a count of zero or less leaves
        // commonAttributes null until getCommonAttributes is first called.
        int mapSize = parcel.readInt();
        if (mapSize > 0) {
            ParcelableMapHelper.readMap(getCommonAttributes(), parcel, mapSize);
        }
    }

    /**
     * Number, size, colour, discount, totals and header stay unset for the caller to fill; the
     * goods item's VAT item and measurement unit must be non-null.
     */
    public DocumentItem(GoodsItem goodsItem, BigDecimal quantity) {
        this();

        this.setEan(goodsItem.getEan());
        this.setAnrCode(goodsItem.getAnr());
        this.setText(goodsItem.getTextNormalized());
        this.setVatIndex(goodsItem.getVatItem().getValue());
        this.setQuantity(quantity);
        this.setPriceWithVat(goodsItem.getPrice());
        this.setCurrency(goodsItem.getCurrency());

        this.setMeasurementUnitText(goodsItem.getMeasurementUnit().getText());
        this.setMeasurementUnitScale(goodsItem.getMeasurementUnit().getDecimalPlaces());
    }

    /**
     * Copies every stored value except uid and header: the copy gets a fresh UUID from this() and
     * has no header until setDocumentHeader is called.
     */
    public DocumentItem(DocumentItem documentItem) {
        this();

        this.setNumber(documentItem.getNumber());
        this.setAnrCode(documentItem.getAnrCode());
        this.setEan(documentItem.getEan());
        this.setText(documentItem.getText());
        this.setSize(documentItem.getSize());
        this.setColour(documentItem.getColour());
        this.setVatIndex(documentItem.getVatIndex());
        this.setQuantity(documentItem.getQuantity());
        this.setTotalDiscount(documentItem.getTotalDiscount());
        this.setPriceWithVat(documentItem.getPriceWithVat());
        this.setTotalPriceVatRounded(documentItem.getTotalPriceVatRounded());
        this.setTotalVat(documentItem.getTotalVat());
        this.setCurrency(documentItem.getCurrency());
        this.setMeasurementUnitText(documentItem.getMeasurementUnitText());
        this.setMeasurementUnitScale(documentItem.getMeasurementUnitScale());

        // A new map keeps later edits to the copy's attributes away from the source;
        // getCommonAttributes never returns null, so this works even if the source map was never
        // created.
        commonAttributes = new HashMap<>(documentItem.getCommonAttributes());
    }

    public void setDocumentHeader(DocumentHeader documentHeader) {
        this.documentHeader = documentHeader;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setAnrCode(String anrCode) {
        this.anrCode = anrCode;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSize() {
        return size;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public void setVatIndex(BigDecimal vatIndex) {
        this.vatIndex = vatIndex;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public void setTotalDiscount(BigDecimal totalDiscount) {
        this.totalDiscount = totalDiscount;
    }

    public void setPriceWithVat(BigDecimal priceWithVat) {
        this.priceWithVat = priceWithVat;
    }

    public void setTotalPriceVatRounded(BigDecimal totalPriceVatRounded) {
        this.totalPriceVatRounded = totalPriceVatRounded;
    }

    public void setTotalVat(BigDecimal totalVat) {
        this.totalVat = totalVat;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setMeasurementUnitText(String measurementUnitText) {
        this.measurementUnitText = measurementUnitText;
    }

    public void setMeasurementUnitScale(Integer measurementUnitScale) {
        this.measurementUnitScale = measurementUnitScale;
    }

    /**
     * Creates the map on first use, so callers can put entries straight into the returned map.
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

    public BigDecimal getPriceWithVat() {
        return priceWithVat;
    }

    /**
     * Unrounded line total, price times quantity, with scale equal to the sum of both scales:
     * 12.50 × 3.000 gives 37.50000. Both values must be set; totalDiscount is not subtracted.
     */
    public BigDecimal getTotalPrice() {
        return priceWithVat.multiply(getQuantity());
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public BigDecimal getTotalDiscount() {
        return totalDiscount;
    }

    public BigDecimal getTotalPriceVatRounded() {
        return totalPriceVatRounded;
    }

    public BigDecimal getTotalVat() {
        return totalVat;
    }

    public BigDecimal getVatIndex() {
        return vatIndex;
    }

    public String getAnrCode() {
        return anrCode;
    }

    public String getEan() {
        return ean;
    }

    public String getText() {
        return text;
    }

    public String getColour() {
        return colour;
    }

    public String getCurrency() {
        // A null currency reads as CZK only here; the field, and what writeToParcel sends, stays
        // null.
        return currency == null ? "CZK" : currency;
    }

    public String getMeasurementUnitText() {
        return measurementUnitText;
    }

    public Integer getMeasurementUnitScale() {
        return measurementUnitScale;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Integer getNumber() {
        return number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeValue(number);
        dest.writeString(anrCode);
        dest.writeString(ean);
        dest.writeString(this.text);
        dest.writeString(this.size);
        dest.writeString(this.colour);
        dest.writeSerializable(this.vatIndex);
        dest.writeSerializable(this.quantity);
        dest.writeSerializable(this.totalDiscount);
        dest.writeSerializable(this.priceWithVat);
        dest.writeSerializable(this.totalPriceVatRounded);
        dest.writeSerializable(this.totalVat);
        dest.writeString(this.currency);
        dest.writeString(this.measurementUnitText);
        // writeInt unboxes the Integer, so measurementUnitScale must be set before an item is
        // parceled.
        dest.writeInt(this.measurementUnitScale);

        // Only the uid goes into the parcel; registering the header lets a reader in this process
        // reuse the same object instead of loading another from the database.
        String documentHeaderUid = documentHeader == null ? null : documentHeader.getUid();
        dest.writeString(documentHeaderUid);
        if (!StringUtils.isEmpty(documentHeaderUid)) {
            DocumentHeader.registry.put(documentHeaderUid, documentHeader);
        }

        // Written last, matching the parcel constructor, which reads the map after the header uid.
        ParcelableMapHelper.writeMap(getCommonAttributes(), dest);
    }

    public static final CloudParcelableCreator<DocumentItem> CREATOR = new CloudParcelableCreator<DocumentItem>() {
        @Override
        public DocumentItem createFromParcel(Parcel source) {
            return new DocumentItem(source);
        }

        @Override
        public DocumentItem[] newArray(int size) {
            return new DocumentItem[size];
        }
    };

}
