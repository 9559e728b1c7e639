/*
 * Builds GoodsItem objects, either from scratch, from a copy of an existing GoodsItem, from a
 * Parcel, or from one CSV row. Setters store values on the builder and return it for chaining;
 * only setText and setPrice validate, through GoodsItem.VALIDATOR. build() hands every stored
 * field to the GoodsItem constructor in one call. For CSV input, the static parse method creates a
 * CsvRowParser, which feeds each column value through ArticleItemCSVModel.importValue into a fresh
 * builder and then builds. writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.telbelia.mpos.model.inventory;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.io.FileImporter;
import com.telbelia.mpos.io.ParseException;
import com.telbelia.mpos.model.ValueException;
import com.telbelia.mpos.task.EntryStreamProvider;
import com.telbelia.sdk.mpos.util.Log2;

import java.math.BigDecimal;

/**
 * Builder for {@link GoodsItem} that validates text and price when they are set.
 */
public final class ArticleBuilder implements Parcelable {

    /**
     * Each call handles one row with its own parser and builder, so rows share no state; a missing
     * value or a ValueException from build reaches the caller as a ParseException.
     */
    public static GoodsItem parse(Context c, EntryStreamProvider entryStreamProvider, FileImporter<GoodsItem> fileImporter, String[] columnNames, String[] values)
            throws ParseException {

        CsvRowParser p = new CsvRowParser(c, entryStreamProvider, fileImporter, columnNames, values);
        return p.parse();
    }

    public static ArticleBuilder builder() {
        return new ArticleBuilder();
    }

    public static ArticleBuilder fromGoodsItem(GoodsItem goods) {
        return new ArticleBuilder(goods);
    }

    /**
     * Fields left unset stay null, false or 0 and are passed to GoodsItem as they are.
     */
    private String uid;
    private String ean;
    private String anr;

    private BigDecimal price;
    private String text;
    private String currency;
    private boolean favorite;

    private ArticleGroupItem group;
    private GoodsItem parent;
    private VatItem tax;
    private MeasurementUnitItem measurementUnit;
    private String imagePath;
    private long createdTimestamp;
    private Integer frequencyIndex;

    private ArticleBuilder() {
        // nothing to do
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: uid, anr, ean, favorite, group,
     * parent, text, price, tax, unit, currency, timestamp, frequencyIndex, imagePath. A change to
     * one side must be mirrored on the other, or every later field is read from the wrong
     * position.
     */
    private ArticleBuilder(Parcel in) {
        uid = in.readString();
        anr = in.readString();
        ean = in.readString();

        // favorite travels as a single byte, 1 for true and 0 for false.
        favorite = in.readByte() == 1;
        group = in.readParcelable(ArticleGroupItem.class.getClassLoader());
        parent = in.readParcelable(GoodsItem.class.getClassLoader());

        text = in.readString();
        // price is written with writeSerializable, so it is read back through readSerializable and
        // cast.
        price = (BigDecimal) in.readSerializable();
        tax = in.readParcelable(VatItem.class.getClassLoader());

        measurementUnit = in.readParcelable(MeasurementUnitItem.class.getClassLoader());
        currency = in.readString();

        createdTimestamp = in.readLong();
        // readValue restores a null frequencyIndex, which readInt could not.
        frequencyIndex = (Integer) in.readValue(Integer.class.getClassLoader());

        imagePath = in.readString();
    }

    /**
     * Takes over every field of goods, including uid and createdTimestamp, so an item rebuilt
     * after edits keeps the same identity and creation time.
     */
    private ArticleBuilder(GoodsItem goods) {
        uid = goods.getUid();
        anr = goods.getAnr();
        ean = goods.getEan();

        favorite = goods.isFavorite();
        group = goods.getArticleGroup();
        parent = goods.getAttachedArticle();

        text = goods.getText();
        price = goods.getPrice();
        tax = goods.getVatItem();

        measurementUnit = goods.getMeasurementUnit();
        currency = goods.getCurrency();
        createdTimestamp = goods.getCreatedTimestamp();
        frequencyIndex = goods.getFrequencyIndex();
        imagePath = goods.getImagePath();
    }

    public ArticleBuilder setUid(String uid) {
        this.uid = uid;
        return this;
    }

    /*package-private*/ArticleBuilder setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
        return this;
    }

    public ArticleBuilder setAnr(String anr) {
        this.anr = anr;
        return this;
    }

    public ArticleBuilder setEan(String ean) {
        this.ean = ean;
        return this;
    }

    public ArticleBuilder setGroup(ArticleGroupItem group) {
        this.group = group;
        return this;
    }

    /*package-private*/ArticleGroupItem getGroupItem() {
        return group;
    }

    public ArticleBuilder setParent(GoodsItem parent) {
        this.parent = parent;
        return this;
    }

    /**
     * An invalid text leaves the builder with an empty text rather than the old value, then
     * rethrows.
     */
    public ArticleBuilder setText(String text) throws ValueException {
        try {
            GoodsItem.VALIDATOR.validateText(text);
            this.text = text;
        } catch (ValueException e) {
            this.text = "";
            throw e;
        }
        return this;
    }

    /**
     * Same pattern as setText: on a failed validation the price falls back to BigDecimal.ZERO, not
     * to the earlier value, and the exception is rethrown.
     */
    public ArticleBuilder setPrice(BigDecimal price) throws ValueException {
        try {
            GoodsItem.VALIDATOR.validatePrice(price);
            this.price = price;
        } catch (ValueException e) {
            this.price = BigDecimal.ZERO;
            throw e;
        }
        return this;
    }

    public ArticleBuilder setTax(VatItem tax) {
        this.tax = tax;
        return this;
    }

    public ArticleBuilder setMeasurementUnit(MeasurementUnitItem measurementUnit) {
        this.measurementUnit = measurementUnit;
        return this;
    }

    public ArticleBuilder setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public ArticleBuilder setImagePath(String imagePath) {
        this.imagePath = imagePath;
        return this;
    }

    public ArticleBuilder setFavorite(boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    /**
     * No checks happen here beyond what the GoodsItem constructor does; it is declared to throw
     * ValueException, which the CSV parser turns into a ParseException.
     */
    public GoodsItem build() throws ValueException {
        return new GoodsItem(text, price, currency, favorite, imagePath,
                tax, group, measurementUnit,
                uid, ean, anr, parent,
                createdTimestamp, frequencyIndex);
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getText() {
        return text;
    }

    public VatItem getTax() {
        return tax;
    }

    public String getCurrency() {
        return currency;
    }

    public ArticleGroupItem getGroup() {
        return group;
    }

    public MeasurementUnitItem getMeasurementUnit() {
        return measurementUnit;
    }

    public String getAnr() {
        return anr;
    }

    public String getEan() {
        return ean;
    }

    public GoodsItem getParent() {
        return parent;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field for field.
        dest.writeString(uid);
        dest.writeString(anr);
        dest.writeString(ean);

        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeParcelable(group, flags);
        dest.writeParcelable(parent, flags);
        dest.writeString(text);

        dest.writeSerializable(price);
        dest.writeParcelable(tax, flags);
        dest.writeParcelable(measurementUnit, flags);

        dest.writeString(currency);
        dest.writeLong(createdTimestamp);
        // writeValue keeps a null frequencyIndex distinguishable from zero.
        dest.writeValue(frequencyIndex);

        dest.writeString(imagePath);
    }

    /**
     * Android uses this to recreate builders from a Parcel, for example when a builder is kept in
     * a Bundle.
     */
    public static final Creator<ArticleBuilder> CREATOR = new Creator<ArticleBuilder>() {
        @Override
        public ArticleBuilder createFromParcel(Parcel in) {
            return new ArticleBuilder(in);
        }

        @Override
        public ArticleBuilder[] newArray(int size) {
            return new ArticleBuilder[size];
        }
    };

    /**
     * Single-use parser for one CSV row: the constructor captures the header names and the row
     * values and creates an empty builder, and parse() fills and builds it.
     */
    private static class CsvRowParser {

        private static final String TAG = Log2.shortTagOf(CsvRowParser.class);

        private final Context context;
        private final EntryStreamProvider provider;
        private final FileImporter<GoodsItem> importer;

        private final String[] columns;
        private final String[] values;
        private final ArticleBuilder builder;

        CsvRowParser(Context context, EntryStreamProvider provider, FileImporter<GoodsItem> importer,
                     String[] columns, String[] values) {

            this.context = context;
            this.provider = provider;
            this.importer = importer;
            this.columns = columns;
            this.values = values;
            this.builder = builder();
        }

        GoodsItem parse() throws ParseException {

            // The loop is driven by the column count. Values beyond the last column are ignored.
            for (int i = 0; i < columns.length; i++) {
                try {
                    ArticleItemCSVModel columnName =
                            ArticleItemCSVModel.fromName(columns[i]);
                    // A row shorter than the header yields null for the trailing columns. For
                    // example, with five columns and three values, i = 3 gets null and the row
                    // fails with a ParseException.
                    String value = i < values.length ? values[i] : null;

                    if (value == null) {
                        throw new NoSuchFieldException("Value for column '" + columnName + "' is null");
                    }
                    // Each column's handler writes its converted value into the shared builder.
                    columnName.importValue(context, builder, provider, importer, value);
                } catch (NoSuchFieldException e) {
                    // The message is logged and then reused as the ParseException text, so the
                    // caller sees the same wording.
                    Log2.error(TAG, e.getMessage());
                    throw new ParseException(e.getMessage());
                }
            }

            // When the row has exactly four values, the unit is forced to DEFAULT_COMMON_UNITS,
            // replacing any unit a column handler set.
            if (values.length == 4) {
                builder.setMeasurementUnit(MeasurementUnitItem.DEFAULT_COMMON_UNITS);
                builder.setCreatedTimestamp(builder.createdTimestamp);
            }
            try {
                return this.builder.build();
            } catch (ValueException e) {
                // The message is resolved from the exception's string resource id and its format
                // arguments, so the ParseException carries localized text.
                throw new ParseException(context.getString(e.errorTextId, e.getArguments()));
            }
        }
    }
}
