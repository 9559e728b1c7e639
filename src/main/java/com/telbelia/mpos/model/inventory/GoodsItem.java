/*
 * Models a sellable inventory article that ORMLite stores in the goods_items table. The same
 * object is also passed between Android components as a Parcel, exported as a CSV row, and
 * converted into the cloud ArticleItem and InventoryItem types. The validating constructor sends
 * name, price and currency through package-private setters that call the nested Validator and
 * throw ValueException on bad input. Three DAOs are fetched once in a static block and shared by
 * every instance. The lazy getters use them to load VAT, unit and attached-article rows that were
 * read only as ids. Sorting puts favorites first, then older items before newer ones.
 */
package com.telbelia.mpos.model.inventory;

import android.os.Parcel;

import com.telbelia.cloud.merchantportal.Amount;
import com.telbelia.cloud.merchantportal.ArticleItem;
import com.telbelia.cloud.merchantportal.DecimalNumber;
import com.telbelia.cloud.merchantportal.InventoryItem;
import com.telbelia.cloud.merchantportal.MeasurementUnit;
import com.telbelia.cloud.merchantportal.Objects;
import com.telbelia.mpos.allocation.AmountCalculator;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.CloudMapper;
import com.telbelia.mpos.cloud.model2.CloudParcelable;
import com.telbelia.mpos.core.CoreConfig;
import com.telbelia.mpos.database.DaoProvider;
import com.telbelia.mpos.database.DatabaseHelperProvider;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.helpers.ParcelableMapHelper;
import com.telbelia.mpos.io.ParseException;
import com.telbelia.mpos.model.ValueException;
import com.telbelia.mpos.util.DisplayFormatter;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import securetrading.mpos.trust.R;

@DatabaseTable(tableName = "goods_items")
public class GoodsItem implements CloudParcelable, Comparable<GoodsItem> {

    private static final String TAG = Log2.shortTagOf(GoodsItem.class);

    /**
     * The primary key. With useGetSet, ORMLite reads and writes it through getUid and setUid, so
     * values loaded from the database also pass the length and UUID format check in setUid.
     */
    @DatabaseField(columnName = "uid", id = true, useGetSet = true)
    private String uid;

    @DatabaseField(columnName = "name", index = true)
    private String text;

    @DatabaseField(columnName = "anr", index = true)
    private String anr;

    /**
     * The unique index means the database rejects a second row with the same EAN; clearEan sets
     * this to null.
     */
    @DatabaseField(columnName = "ean", index = true, unique = true)
    private String ean;

    /**
     * foreignAutoRefresh makes ORMLite load the referenced group row whenever this row is read.
     */
    @DatabaseField(columnName = "ag_code_id", foreign = true, foreignAutoRefresh = true)
    private ArticleGroupItem articleGroup;

    @DatabaseField(columnName = "price")
    private BigDecimal price;

    @DatabaseField(columnName = "vat_id", foreign = true, foreignAutoRefresh = true)
    private VatItem vatItem;

    @DatabaseField(columnName = "unit", foreign = true, foreignAutoRefresh = true)
    private MeasurementUnitItem measurementUnit;

    @DatabaseField(columnName = "currency")
    private String currency;

    @DatabaseField(columnName = "favorite")
    private boolean favorite;

    @DatabaseField(columnName = "attached_article_id", foreign = true, foreignAutoRefresh = true)
    private GoodsItem attachedArticle;

    /**
     * Stored as one serialized blob. Through useGetSet, a null read from the database goes through
     * setCommonAttributes and becomes an empty map.
     */
    @DatabaseField(columnName = "common_attributes", dataType = DataType.SERIALIZABLE, useGetSet = true)
    private HashMap<String, String> commonAttributes;

    @DatabaseField(columnName = "imagePath")
    private String imagePath;

    @DatabaseField(columnName = "created_timestamp", index = true)
    private long createdTimestamp;

    /**
     * Boxed, so it can be null after loading; toString and writeToParcel both treat null as 0.
     */
    @DatabaseField(columnName = "frequency_index")
    private Integer frequencyIndex;

    /**
     * These stay null when their lookup failed in the static block. The refreshing getters below
     * call them.
     */
    private static Dao<GoodsItem, String> goodsItemDao = null;
    private static Dao<VatItem, String> vatDao = null;
    private static Dao<MeasurementUnitItem, String> measurementUnitDao = null;

    static {
        // Runs once, when the class is first loaded, so SmartPosApp.getContext() must already be
        // usable by then. Each DAO is fetched in its own try block, so one failure does not stop
        // the other two from loading.
        DatabaseHelperProvider databaseHelperProvider = new DatabaseHelperProvider();
        DaoProvider databaseHelper = databaseHelperProvider.getHelper(SmartPosApp.getContext());
        try {
            goodsItemDao = databaseHelper.getGoodsItemDao();
        } catch (SQLException e) {
            Log2.error(TAG, "Unable to obtain ARTICLE_DAO for ArticleItems", e);
            goodsItemDao = null;
        }
        try {
            vatDao = databaseHelper.getVatItemDao();
        } catch (SQLException e) {
            Log2.error(TAG, "Unable to obtain VAT_DAO for ArticleItems", e);
            vatDao = null;
        }
        try {
            measurementUnitDao = databaseHelper.getMeasurementUnitDao();
        } catch (SQLException e) {
            Log2.error(TAG, "Unable to obtain MEASUREMENT_UNIT_DAO for ArticleItems", e);
            measurementUnitDao = null;
        }
    }

    /**
     * The single validator instance; its constructor is private, and it is created only here.
     */
    static final Validator VALIDATOR = new Validator();

    static class Validator {

        private Validator() { }

        void validateText(String text) throws ValueException {
            if (StringUtils.isEmpty(text)) {
                throw new ValueException(R.string.warning_goods_item_name_missing);
            }
        }

        /**
         * The price must be strictly positive and no greater than CoreConfig.maxAmount. compareTo
         * ignores scale, so 0.00 is rejected as zero and -1.50 as negative. Null is checked first
         * so that the later comparisons cannot receive null.
         */
        void validatePrice(BigDecimal price) throws ValueException {
            if (price == null) {
                throw new ValueException(R.string.warning_goods_item_price_missing);
            }
            if (BigDecimal.ZERO.compareTo(price) == 0) {
                throw new ValueException(R.string.dialog_warning_price_zero);
            }
            if (BigDecimal.ZERO.compareTo(price) > 0) {
                throw new ValueException(R.string.dialog_warning_price_negative);
            }
            if (price.compareTo(CoreConfig.maxAmount) > 0) {
                throw new ValueException(R.string.dialog_warning_price_too_big, DisplayFormatter.formatSampleNumber());
            }
        }

        /**
         * The string must name a constant of the SDK currency enum and also appear in the active
         * profile's currency list. An unknown name makes valueOf throw IllegalArgumentException,
         * which is reported with the same invalid-value message as a currency the profile does not
         * allow.
         */
        void validateCurrency(String currencyStr) throws ValueException {
            if (StringUtils.isEmpty(currencyStr)) {
                throw new ValueException(R.string.required_field);
            }
            try {
                XPayCurrency currency = XPayCurrency.valueOf(currencyStr);
                if (!SmartPosApp.getProfile().getCurrencies().contains(currency)) {
                    throw new ValueException(R.string.invalid_field_value, currencyStr, "currency");
                }
            } catch (IllegalArgumentException e) {
                throw new ValueException(R.string.invalid_field_value, currencyStr, "currency");
            }
        }
    }

    /**
     * No-argument constructor, as ORMLite requires. It gives each new object a fresh random uid
     * and the current time; when a row is loaded, ORMLite then overwrites these with the stored
     * values.
     */
    public GoodsItem() {
        createdTimestamp = System.currentTimeMillis();
        setUid(UUID.randomUUID().toString());
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, so any field added or moved
     * must change both methods together. The attached article travels as its uid, with an empty
     * string meaning none, and is reloaded through InventoryItemProvider. The price travels as a
     * string, and an empty string leaves it null.
     */
    private GoodsItem(Parcel in) {
        uid = in.readString();
        anr = in.readString();
        ean = in.readString();
        articleGroup = in.readParcelable(ArticleGroupItem.class.getClassLoader());
        String refArticleIdStr = in.readString();
        if (!StringUtils.isEmpty(refArticleIdStr)) {
            attachedArticle = new InventoryItemProvider(SmartPosApp.getContext()).getById(refArticleIdStr);
        }
        text = in.readString();
        String priceString = in.readString();
        if (!StringUtils.isEmpty(priceString)) {
            price = new BigDecimal(priceString);
        }
        vatItem = in.readParcelable(VatItem.class.getClassLoader());
        measurementUnit = in.readParcelable(MeasurementUnitItem.class.getClassLoader());
        imagePath = in.readString();
        currency = in.readString();
        favorite = in.readByte() > 0;
        createdTimestamp = in.readLong();
        // After a round trip this is never null, because writeToParcel writes 0 for null.
        frequencyIndex = in.readInt();
        // An int entry count comes before the map entries; a count of zero or less leaves an empty
        // attribute map.
        int attributesCount = in.readInt();
        if (attributesCount > 0) {
            ParcelableMapHelper.readMap(getCommonAttributes(), in, attributesCount);
        } else {
            commonAttributes = new HashMap<>();
        }
    }

    /**
     * When uid is null, a new random uid is made and the passed createdTimestamp is replaced by
     * the current time; otherwise both are kept as given. Text, price and currency are validated
     * in that order, so the first failing check decides which ValueException is thrown.
     */
    GoodsItem(String text, BigDecimal price, String currency, boolean favorite, String imagePath,
              VatItem vatItem, ArticleGroupItem articleGroup, MeasurementUnitItem measurementUnit,
              String uid, String ean, String anr, GoodsItem attachedArticle, long createdTimestamp, Integer frequencyIndex) throws ValueException {
        if (uid != null) {
            setUid(uid);
        } else {
            setUid(UUID.randomUUID().toString());
            // This reassigns the parameter itself, so the assignment just below stores the new
            // time.
            createdTimestamp = System.currentTimeMillis();
        }
        this.createdTimestamp = createdTimestamp;
        setAnr(anr);
        setEan(ean);
        setFavorite(favorite);
        setArticleGroup(articleGroup); //articleGroup can be null if set to appropriate value!
        setAttachedArticle(attachedArticle); //attachedArticle can be null!
        setText(text);
        setPrice(price);
        setVatItem(vatItem);
        setMeasurementUnit(measurementUnit); //measurementUnitItem can be null!
        setCurrency(currency);
        this.frequencyIndex = frequencyIndex;
        //imagePath can be null or [""]
        this.setImagePath(imagePath);
    }

    // the virtual ALL and FAVORITE groups are not stored on an item
    private void setArticleGroup(ArticleGroupItem articleGroup) {
        // Passing the ALL or FAVORITE group, or null, leaves the field null; any other group is
        // stored as given.
        if (articleGroup != null && (articleGroup.getGroupType() == ArticleGroupItem.GroupType.ALL || articleGroup.getGroupType() == ArticleGroupItem.GroupType.FAVORITE)) {
            this.articleGroup = null;
        } else {
            this.articleGroup = articleGroup;
        }
    }

    private void setMeasurementUnit(MeasurementUnitItem measurementUnit) {
        this.measurementUnit = measurementUnit;
    }

    private void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    private void setAttachedArticle(GoodsItem goodsItem) {
        this.attachedArticle = goodsItem;
    }

    private void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public static String[] getCsvHeaders() {
        return ArticleItemCSVModel.getExportableNames();
    }

    /**
     * Favorites sort before non-favorites: if this item is a favorite and the other is not, f2 -
     * f1 = 0 - 1 = -1. When both have the same favorite flag, the item with the smaller (earlier)
     * createdTimestamp comes first.
     */
    public int compareByPriority(GoodsItem goodsItem) {
        int f1 = isFavorite() ? 1 : 0;
        int f2 = goodsItem.isFavorite() ? 1 : 0;
        int diff = f2 - f1;
        return diff != 0 ? diff : Long.compare(getCreatedTimestamp(), goodsItem.getCreatedTimestamp());
    }

    /**
     * Builds the cloud line item for the given quantity. For example, a price of 10.00 and a
     * quantity of 3 give a unit gross of 10.00 and a total gross of 30.00. The VAT part is worked
     * out once for the unit price by the AmountCalculator, then multiplied by the quantity. This
     * method reads currency, measurementUnit and vatItem directly, so unlike the getters it does
     * not fall back to default values.
     */
    public ArticleItem toArticleItem(BigDecimal quantity, AmountCalculator amountCalculator) {
        // The stored currency is upper-cased before the enum lookup.
        XPayCurrency xpayCurrency = XPayCurrency.valueOf(currency.toUpperCase());
        Currency cloudCurrency = CloudMapper.parseCurrency(currency);
        MeasurementUnit cloudMeasurementUnit = measurementUnit.toMeasurementUnit();
        Amount unitGrossAmount = CloudMapper.toCloudAmount(price, xpayCurrency);
        Amount totalGrossAmount = CloudMapper.toCloudAmount(price.multiply(quantity), xpayCurrency);

        BigDecimal vatRate = vatItem.getValue();

        BigDecimal vatCalculationResult = amountCalculator.calculateVatPart(price, vatRate);
        Amount totalVatAmount = CloudMapper.toCloudAmount(vatCalculationResult.multiply(quantity), xpayCurrency);

        // The quantity keeps as many decimal places as the measurement unit defines.
        DecimalNumber quantityDecimalNumber = CloudMapper.toCloudDecimalNumber(quantity, measurementUnit.getDecimalPlaces());
        DecimalNumber vatDecimalNumber = vatItem.toDecimalNumber();
        return new ArticleItem(anr, ean, text, cloudCurrency, cloudMeasurementUnit, totalGrossAmount, unitGrossAmount, totalGrossAmount, totalVatAmount, quantityDecimalNumber, vatDecimalNumber);
    }

    public String getText() {
        // Text is stored in decomposed NFD form and returned recomposed to NFC. For example, "é"
        // is stored as "e" plus a combining accent and returned as a single character.
        return !StringUtils.isEmpty(text) ? Normalizer.normalize(text, Normalizer.Form.NFC) : "";
    }

    void setVatItem(VatItem vatItem) {
        this.vatItem = vatItem;
    }


    void setText(String text) throws ValueException {
        VALIDATOR.validateText(text);
        // Storing NFD and returning NFC through getText and getTextNormalized keeps what callers
        // read in one consistent form.
        this.text = !StringUtils.isEmpty(text) ? Normalizer.normalize(text, Normalizer.Form.NFD) : "";
    }

    void setPrice(BigDecimal price) throws ValueException {
        VALIDATOR.validatePrice(price);
        this.price = price;
    }

    /**
     * Adds one to the usage counter.
     */
    public void incrementFrequencyIndex() {
        this.frequencyIndex = this.frequencyIndex + 1;
    }

    void setCurrency(String currency) throws ValueException {
        VALIDATOR.validateCurrency(currency);
        this.currency = currency;
    }

    /**
     * Compares every persisted field, including uid, timestamp, frequency and attributes. This
     * differs from equals, which returns true as soon as two non-null uids match.
     */
    public boolean hasSameContent(GoodsItem goodsItem) {
        if (this == goodsItem) return true;
        if (goodsItem == null || getClass() != goodsItem.getClass()) return false;
        return favorite == goodsItem.favorite &&
                createdTimestamp == goodsItem.createdTimestamp &&
                Objects.equals(uid, goodsItem.uid) &&
                Objects.equals(anr, goodsItem.anr) &&
                Objects.equals(ean, goodsItem.ean) &&
                Objects.equals(articleGroup, goodsItem.articleGroup) &&
                Objects.equals(attachedArticle, goodsItem.attachedArticle) &&
                Objects.equals(text, goodsItem.text) &&
                Objects.equals(price, goodsItem.price) &&
                Objects.equals(vatItem, goodsItem.vatItem) &&
                Objects.equals(measurementUnit, goodsItem.measurementUnit) &&
                Objects.equals(currency, goodsItem.currency) &&
                Objects.equals(frequencyIndex, goodsItem.frequencyIndex) &&
                Objects.equals(commonAttributes, goodsItem.commonAttributes) &&
                Objects.equals(imagePath, goodsItem.imagePath);
    }

    Integer getFrequencyIndex() {
        return frequencyIndex;
    }

    void setAnr(String anr) {
        this.anr = anr;
    }

    @Override
    public int compareTo(GoodsItem another) {
        return compareByPriority(another);
    }

    public String getImagePath() {
        return imagePath;
    }

    void setEan(String ean) {
        this.ean = ean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public BigDecimal getPrice() {
        return price;
    }

    /**
     * Two items with the same non-null uid are equal without any further checks. Otherwise the
     * fields are compared one by one. The attached article is compared only by uid, and only when
     * this item has one. Group, unit and VAT are read through the getters, which may refresh from
     * the database and fall back to default values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GoodsItem goodsItem = (GoodsItem) o;

        if (uid != null && uid.equals(goodsItem.uid)) {
            return true;
        }
        if (anr != null ? !anr.equals(goodsItem.anr) : goodsItem.anr != null) {
            return false;
        }
        if (this.attachedArticle != null && this.attachedArticle.getUid() != null) {
            GoodsItem other = goodsItem.getAttachedArticle();
            if (other == null) {
                return false;
            }
            if (!this.attachedArticle.getUid().equals(other.getUid())) {
                return false;
            }
        }
        if (currency != null ? !currency.equals(goodsItem.currency) : goodsItem.currency != null) {
            return false;
        }
        if (ean != null ? !ean.equals(goodsItem.ean) : goodsItem.ean != null) {
            return false;
        }
        if (imagePath != null ? !imagePath.equals(goodsItem.imagePath) : goodsItem.imagePath != null) {
            return false;
        }
        if (price != null ? !price.equals(goodsItem.price) : goodsItem.price != null) {
            return false;
        }
        if (text != null ? !text.equals(goodsItem.text) : goodsItem.text != null) {
            return false;
        }
        // Reaching this point with a non-null uid means the uids differ, so this check fails; only
        // items whose uids are both null get past it.
        if (uid != null ? !uid.equals(goodsItem.uid) : goodsItem.uid != null) {
            return false;
        }
        if ((getArticleGroup() == null && goodsItem.getArticleGroup() != null) || (getArticleGroup() != null && goodsItem.getArticleGroup() == null) || !getArticleGroup().equals(goodsItem.getArticleGroup())) {
            return false;
        }
        if (!getMeasurementUnit().equals(goodsItem.getMeasurementUnit())) {
            return false;
        }
        if (!getVatItem().equals(goodsItem.getVatItem())) {
            return false;
        }
        return getCommonAttributes().equals(goodsItem.getCommonAttributes());

    }

    public String getCurrency() {
        return currency;
    }

    public String getAnr() {
        return anr;
    }

    public HashMap<String, String> getCommonAttributes() {
        if (commonAttributes == null) {
            commonAttributes = new HashMap<>();
        }
        return commonAttributes;
    }

    public String getUid() {
        return uid;
    }

    public String getEan() {
        return ean;
    }

    @Override
    public int hashCode() {
        // equals holds on an equal uid alone, so the uid alone decides the hash when there is one
        if (uid != null) {
            return uid.hashCode();
        }
        // Used only when uid is null. Each field is mixed in with the usual multiply-by-31
        // pattern, and an empty attribute map contributes 0, the same as a null map.
        int result = 0;
        result = 31 * result + (anr != null ? anr.hashCode() : 0);
        result = 31 * result + (ean != null ? ean.hashCode() : 0);
        result = 31 * result + (articleGroup != null ? articleGroup.hashCode() : 0);
        result = 31 * result + (getAttachedArticle() != null ? getAttachedArticle().hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (getVatItem() != null ? getVatItem().hashCode() : 0);
        result = 31 * result + (getMeasurementUnit() != null ? getMeasurementUnit().hashCode() : 0);
        result = 31 * result + (commonAttributes != null && !commonAttributes.isEmpty() ? commonAttributes.hashCode() : 0);
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        result = 31 * result + (imagePath != null ? imagePath.hashCode() : 0);
        return result;
    }

    public ArticleGroupItem getArticleGroup() {
        return articleGroup;
    }

    public GoodsItem getAttachedArticle() {
        // A null text marks an attached article loaded only by id. It is then refreshed through
        // the shared DAO. On failure the error is logged and the partly loaded object is returned.
        if (attachedArticle != null && attachedArticle.text == null) {
            try {
                goodsItemDao.refresh(attachedArticle);
            } catch (SQLException e) {
                Log2.error(TAG, "Unable to refresh attachedArticle '" + attachedArticle + "'.", e);
            }
        }
        return attachedArticle;
    }

    public String getTextNormalized() {
        return !StringUtils.isEmpty(text) ? Normalizer.normalize(text, Normalizer.Form.NFC) : "";
    }

    public VatItem getVatItem() {
        // A null value marks a VAT row loaded only by id, so it is refreshed. VatItem.DEFAULT
        // stands in when no VAT is set.
        if (this.vatItem != null && this.vatItem.getValue() == null) {
            try {
                vatDao.refresh(this.vatItem);
            } catch (SQLException e) {
                Log2.error(TAG, "Unable to refresh vatItem '" + this.vatItem + "'", e);
            }
        }
        return this.vatItem == null ? VatItem.DEFAULT : this.vatItem;
    }

    public MeasurementUnitItem getMeasurementUnit() {
        // A null index marks a unit row loaded only by id, so it is refreshed.
        // DEFAULT_COMMON_UNITS stands in when no unit is set.
        if (measurementUnit != null && measurementUnit.getIndex() == null) {
            try {
                measurementUnitDao.refresh(measurementUnit);
            } catch (SQLException e) {
                Log2.error(TAG, "Unable to refresh measurementUnit '" + measurementUnit + "'", e);
            }
        }
        return measurementUnit == null ? MeasurementUnitItem.DEFAULT_COMMON_UNITS : measurementUnit;
    }

    public boolean isFavorite() {
        return favorite;
    }

    long getCreatedTimestamp() {
        return createdTimestamp;
    }

    /**
     * Produces one value for each exportable CSV model, in the order getExportableModels returns
     * them; getCsvHeaders takes its names from the same ArticleItemCSVModel class. A
     * ParseException from any column is rethrown as an IOException.
     */
    public String[] toCsvRow() throws IOException {
        try {
            final List<String> values = new ArrayList<>();
            for (ArticleItemCSVModel articleModel : ArticleItemCSVModel.getExportableModels()) {
                values.add(articleModel.exportValue(this));
            }
            return values.toArray(new String[values.size()]);
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    public void clearEan() {
        this.ean = null;
    }

    public void clearVatItem() {
        // Sets the VAT to the default item rather than to null.
        this.vatItem = VatItem.DEFAULT;
    }

    public void setCommonAttributes(HashMap<String, String> attributes) {
        // A null argument is stored as an empty map, so later reads never see null.
        this.commonAttributes = attributes == null ? new HashMap<String, String>() : attributes;
    }

    /**
     * Null is accepted as is. Any other value must be 36 characters long and parse as a UUID;
     * "abc", for instance, fails the length check. The length check is needed because
     * UUID.fromString alone also accepts shorter hyphenated forms. fromString is called only to
     * throw IllegalArgumentException on a malformed value.
     */
    public void setUid(String uid) {
        if (uid != null) {
            if (uid.length() != 36) {
                throw new IllegalArgumentException("uid '" + uid + "' is not valid length. Has " + uid.length() + " characters; must have 36");
            }
            UUID.fromString(uid);
        }
        this.uid = uid;
    }

    public InventoryItem toInventoryItem() {
        XPayCurrency xpayCurrency = XPayCurrency.valueOf(currency.toUpperCase());
        Amount unitGrossAmount = CloudMapper.toCloudAmount(price, xpayCurrency);

        // The group is sent by its text. The image path itself is never sent: only whether one
        // exists, as an empty string or null. The unit is read straight from the field.
        return new InventoryItem(anr,
                articleGroup == null ? null : articleGroup.getText(),
                null,
                ean,
                imagePath == null ? null : "",
                text,
                null,
                uid,
                favorite,
                measurementUnit.toMeasurementUnit(),
                unitGrossAmount,
                vatItem == null ? null : vatItem.toDecimalNumber());
    }

    @Override
    public String toString() {
        // The attached article is shown by its uid only, and a null frequency is printed as 0.
        return "ArticleItem{" +
                ", uid='" + uid + '\'' +
                ", text='" + text + '\'' +
                ", anr='" + anr + '\'' +
                ", ean='" + ean + '\'' +
                ", articleGroup=" + articleGroup +
                ", price=" + price +
                ", vatItem=" + vatItem +
                ", measurementUnit=" + measurementUnit +
                ", currency='" + currency + '\'' +
                ", favorite='" + favorite + '\'' +
                ", commonAttributeHolder=" + commonAttributes +
                ", imagePath='" + imagePath + '\'' +
                ", attachedArticle=" + (attachedArticle == null ? "null" : attachedArticle.getUid()) +
                ", frequencyIndex=" + (frequencyIndex == null ? 0 : frequencyIndex) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order used by the Parcel constructor.
        dest.writeString(uid);
        dest.writeString(anr);
        dest.writeString(ean);
        dest.writeParcelable(articleGroup, flags);
        if (attachedArticle == null) {
            // An empty string stands for no attached article; the reading side checks for it with
            // StringUtils.isEmpty.
            dest.writeString("");
        } else {
            dest.writeString(attachedArticle.getUid());
        }
        dest.writeString(text);
        dest.writeString(price == null ? "" : price.toString());
        dest.writeParcelable(vatItem, flags);
        dest.writeParcelable(measurementUnit, flags);
        dest.writeString(imagePath);
        dest.writeString(currency);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeLong(createdTimestamp);
        dest.writeInt(frequencyIndex == null ? 0 : frequencyIndex);
        ParcelableMapHelper.writeMap(getCommonAttributes(), dest);
    }

    /**
     * Android's Parcelable mechanism needs this static CREATOR to rebuild items, which it does
     * through the private Parcel constructor.
     */
    public static final CloudParcelable.CloudParcelableCreator<GoodsItem> CREATOR = new CloudParcelable.CloudParcelableCreator<GoodsItem>() {
        @Override
        public GoodsItem createFromParcel(Parcel in) {
            return new GoodsItem(in);
        }

        @Override
        public GoodsItem[] newArray(int size) {
            return new GoodsItem[size];
        }
    };

}
