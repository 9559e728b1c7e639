/*
 * Maps each column of the article CSV format to a processor. On export the processor turns a
 * GoodsItem field into a cell, and on import it applies a cell to an ArticleBuilder. Header text
 * is resolved through fromName. The export header and row layout come from the exportable
 * constants in declaration order, which leaves out the three group_* columns that import still
 * accepts. Each constant creates its processor by reflection on first use and keeps it for later
 * rows. Within a row the category or group name has to be handled before its order and color,
 * because those two read the group already on the builder and only fill values still at the
 * placeholders the name step gives a new group.
 */
package com.telbelia.mpos.model.inventory;

import android.content.Context;
import android.graphics.Color;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.core.CoreConfig;
import com.telbelia.mpos.database.InventoryGroupProvider;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.database.MeasurementUnitProvider;
import com.telbelia.mpos.database.VatItemProvider;
import com.telbelia.mpos.io.FileImporter;
import com.telbelia.mpos.io.ParseException;
import com.telbelia.mpos.model.ValueException;
import com.telbelia.mpos.task.EntryStreamProvider;
import com.telbelia.mpos.util.PhotoUtils;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.misc.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import securetrading.mpos.trust.R;

enum ArticleItemCSVModel {
    NAME("name", true, NameColumnProcessor.class),
    CURRENCY("currency", true, CurrencyColumnProcessor.class),
    PRICE("price", true, PriceColumnProcessor.class),
    IMAGE("image", true, ImageColumnProcessor.class),
    VAT("vat", true, VatColumnProcessor.class),
    MEASUREMENT_UNIT("measurement unit", true, MeasurementUnitColumnProcessor.class),
    FAVORITE("favorite", true, FavoriteColumnProcessor.class),
    ARTICLE_NUMBER("article_number", true, ArticleNumberColumnProcessor.class),
    EAN("ean", true, EanColumnProcessor.class),
    ATTACHED_ARTICLE("attached_article", true, AttachedArticleColumnProcessor.class),
    UID("uid", true, UidColumnProcessor.class),
    CREATED("created", true, CreatedColumnProcessor.class),
    MODIFIED("modified", true, IgnoredColumnProcessor.class),
    CATEGORY_NAME("category_name", true, GroupNameColumnProcessor.class),
    CATEGORY_ORDER("category_order", true, OrderColumnProcessor.class),
    CATEGORY_COLOR("category_color", true, ColorColumnProcessor.class),
    GROUP_NAME("group_name", false, GroupNameColumnProcessor.class),
    GROUP_ORDER("group_order", false, OrderColumnProcessor.class),
    GROUP_COLOR("group_color", false, ColorColumnProcessor.class);

    /**
     * Keyed by the exact header text, including the space in "measurement unit". It is filled once
     * in the static block below.
     */
    private static final Map<String, ArticleItemCSVModel> BY_NAME = new HashMap<>(values().length);
    /**
     * Keeps declaration order, so exported columns run from name to category_color. The group_*
     * constants are marked not exportable and stay out.
     */
    private static final List<ArticleItemCSVModel> EXPORTABLE = new ArrayList<>(values().length);

    static {
        for (ArticleItemCSVModel value : values()) {
            BY_NAME.put(value.name, value);
            if (value.isExportable) {
                EXPORTABLE.add(value);
            }
        }
    }

    private final String name;
    private final boolean isExportable;
    private final Class<? extends ColumnProcessor> columnProcessorClass;
    /**
     * Created on first use and then shared by every row this constant handles. CATEGORY_NAME and
     * GROUP_NAME each get their own instance of the same processor class.
     */
    private ColumnProcessor columnProcessor;

    ArticleItemCSVModel(String name, boolean exportable, Class<? extends ColumnProcessor> columnProcessorClass) {
        this.name = name;
        this.isExportable = exportable;
        this.columnProcessorClass = columnProcessorClass;
    }

    /**
     * The lookup is an exact, case-sensitive map match. For example, "Name" or "price " throws
     * with the offending text in the message.
     */
    public static ArticleItemCSVModel fromName(String text) throws NoSuchFieldException {
        ArticleItemCSVModel csvModel = BY_NAME.get(text);
        if (csvModel == null) {
            throw new NoSuchFieldException("Unknown name '" + text + "'");
        }
        return csvModel;
    }

    /**
     * Follows the order of getExportableModels, so a header built from these names lines up with
     * the values from exportValue.
     */
    public static String[] getExportableNames() {
        List<ArticleItemCSVModel> exportableModels = getExportableModels();
        String[] exportableNames = new String[exportableModels.size()];
        for (int i = 0; i < exportableModels.size(); i++) {
            ArticleItemCSVModel exportableModel = exportableModels.get(i);
            exportableNames[i] = exportableModel.name;
        }
        return exportableNames;
    }

    public static List<ArticleItemCSVModel> getExportableModels() {
        return Collections.unmodifiableList(EXPORTABLE);
    }

    @SuppressWarnings("unchecked")
    private ColumnProcessor getColumnProcessor() throws ParseException {
        if (columnProcessor == null) {
            try {
                Constructor<ColumnProcessor> constructor = (Constructor<ColumnProcessor>) columnProcessorClass
                        .getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                columnProcessor = constructor.newInstance();
            } catch (Exception e) {
                throw new ParseException(e.getMessage(), e);
            }
        }

        return columnProcessor;
    }

    public String exportValue(GoodsItem item) throws ParseException {
        return getColumnProcessor().exportValue(item);
    }

    /**
     * The builder comes before the stream arguments here but after them in
     * ColumnProcessor.importValue, so the arguments are reordered when passing them on.
     */
    public void importValue(Context context, ArticleBuilder builder, EntryStreamProvider streamProvider,
                            FileImporter<GoodsItem> itemImporter, String value) throws ParseException {
        getColumnProcessor().importValue(context, streamProvider, itemImporter, builder, value);
    }

    /**
     * exportValue may return null for a cell with no value, as the ignored, attached-article and
     * measurement-unit processors do. importValue receives the raw cell text and reports bad input
     * as a ParseException.
     */
    private interface ColumnProcessor {
        String exportValue(GoodsItem item);

        void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) throws ParseException;
    }

    private static class NameColumnProcessor implements ColumnProcessor {

        @Override
        public String exportValue(GoodsItem item) {
            return item.getText();
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) throws ParseException {

            // Empty names are rejected here. Other rules of setText come back as a ValueException
            // and are turned into a localized message.
            if (StringUtils.isEmpty(value)) {
                throw new ParseException("Name of article cannot be empty!");
            }

            try {
                builder.setText(value);
            } catch (ValueException e) {
                //noinspection ResourceType
                throw new ParseException(context.getString(e.errorTextId, e.getArguments()));
            }
        }
    }

    private static class CurrencyColumnProcessor implements ColumnProcessor {

        @Override
        public String exportValue(GoodsItem item) {
            return item.getCurrency();
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) throws ParseException {
            try {
                // A value that valueOf rejects with IllegalArgumentException is reported as a
                // format error. A recognized currency that is missing from the profile's list is
                // reported as unsupported.
                XPayCurrency currency = XPayCurrency.valueOf(value);
                if (!SmartPosApp.getProfile().getCurrencies().contains(currency)) {
                    throw new ParseException("Unsupported currency: " + value);
                }

                builder.setCurrency(value);
            } catch (IllegalArgumentException e) {
                throw new ParseException("Wrong format of currency: " + value);
            }
        }
    }

    private static class PriceColumnProcessor implements ColumnProcessor {

        @Override
        public String exportValue(GoodsItem item) {
            return StringUtils.objectToString(item.getPrice(), true);
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) throws ParseException {

            try {
                BigDecimal price = new BigDecimal(value);

                // BigDecimal.compareTo returns -1, 0 or 1, so anything other than 1 rejects zero
                // and negatives. For example, "0.00" gives 0 and "-5" gives -1.
                if (price.compareTo(BigDecimal.ZERO) != 1) {
                    throw new ParseException("Price cannot be zero or negative!");
                }

                // The limit is inclusive: a price equal to CoreConfig.maxAmount is accepted.
                if (price.compareTo(CoreConfig.maxAmount) > 0) {
                    throw new ParseException("Maximum price for article item is: " + CoreConfig.maxAmount.toString()
                            + " , entered price: " + price.toString());
                }

                builder.setPrice(price);
            } catch (NumberFormatException e) {
                throw new ParseException("Cannot parse price value '" + value + "' to number");
            } catch (ValueException e) {
                //noinspection ResourceType
                throw new ParseException(context.getString(e.errorTextId, e.getArguments()));
            }
        }
    }

    private static class MeasurementUnitColumnProcessor implements ColumnProcessor {
        @Override
        public String exportValue(GoodsItem item) {
            // An item with no unit exports a null cell, and that cell comes back through the
            // empty-cell default on import.
            MeasurementUnitItem measurementUnit = item.getMeasurementUnit();
            if (measurementUnit == null) {
                return null;
            }
            // A unit without a POS code (pair, other) goes out as its index, which the import reads back.
            String posUnit = measurementUnit.toPosUnit();
            return posUnit != null ? posUnit : String.valueOf(measurementUnit.getIndex());
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) throws ParseException {

            // An empty cell falls back to the default unit instead of failing.
            if (StringUtils.isEmpty(value)) {
                builder.setMeasurementUnit(MeasurementUnitItem.DEFAULT_COMMON_UNITS);
                return;
            }

            MeasurementUnitProvider measurementUnitProvider = new MeasurementUnitProvider(context);

            MeasurementUnitItem measurementItem = null;
            try {
                // A numeric cell such as "5" is treated as a unit index, matching the index that
                // export writes for units without a POS code. Non-numeric cells, including the POS
                // codes export writes, go through MeasurementUnitItem.fromText and findByText. If
                // neither path finds a unit, the row fails.
                int id = Integer.parseInt(value);
                measurementItem = measurementUnitProvider.findByIndex(id);
            } catch (NumberFormatException e) {
                String measurementUnitsStringValue = MeasurementUnitItem.fromText(value);
                Log2.warn(Log2.shortTagOf(getClass()),
                        "Value '" + value + "' is not a number. Trying find text-based unit. Name '" + measurementUnitsStringValue + "'");

                if (!StringUtils.isEmpty(measurementUnitsStringValue)) {
                    measurementItem = measurementUnitProvider.findByText(measurementUnitsStringValue);
                }
            }

            if (measurementItem == null) {
                throw new ParseException("No measurement item founded by value: " + value);
            }

            builder.setMeasurementUnit(measurementItem);
        }
    }

    private static class VatColumnProcessor implements ColumnProcessor {

        @Override
        public String exportValue(GoodsItem item) {
            // Exports the plain BigDecimal text of the rate, which import parses back and looks up
            // with findByValue.
            return item.getVatItem().getValue().toString();
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) throws ParseException {

            // Only a non-numeric cell fails. An empty cell or a rate with no matching VAT item
            // both fall back to VatItem.DEFAULT, the latter with a warning.
            if (StringUtils.isEmpty(value)) {
                builder.setTax(VatItem.DEFAULT);
                return;
            }

            try {
                VatItemProvider vatProvider = new VatItemProvider(context);
                VatItem vatItem = vatProvider.findByValue(new BigDecimal(value));

                if (vatItem == null) {
                    Log2.warn(Log2.shortTagOf(getClass()),
                            "No vat item found for value: '" + value + "'. Setting VAT with value 0%.");
                    vatItem = VatItem.DEFAULT;
                }

                builder.setTax(vatItem);
            } catch (NumberFormatException e) {
                throw new ParseException(e.getMessage() + ". Unable to parse vat rate from value: " + value);
            }
        }
    }

    private static class ImageColumnProcessor implements ColumnProcessor {

        @Override
        public String exportValue(GoodsItem item) {
            // Only the file name is written, not its directory. On import that name is opened as
            // an entry through the stream provider, so the image must sit beside the CSV under the
            // same name.
            return item.getImagePath() != null ? new File(item.getImagePath()).getName() : "";
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider,
                FileImporter<GoodsItem> itemImporter, ArticleBuilder builder, String value) throws ParseException {
            if (!StringUtils.isEmpty(value)) {
                // Declared outside the try so that the finally block can close it on both success
                // and failure. An empty cell leaves the article without an image.
                InputStream inputStream = null;
                try {
                    inputStream = streamProvider.openEntry(value);
                    File imageFile = itemImporter.extractFile(inputStream, value);
                    PhotoUtils.downscaleImage(imageFile);
                    // if we got here without exceptions, then image is ok,
                    // and we can continue with it's value being saved to ArticleItem
                    builder.setImagePath(imageFile.getPath());
                } catch (IOException | NullPointerException e) {
                    throw new ParseException("An error occurred when copying image named '" + value
                            + "' to target directory.");
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            }
        }
    }

    private static class FavoriteColumnProcessor implements ColumnProcessor {
        @Override
        public String exportValue(GoodsItem item) {
            return item.isFavorite() ? "true" : "false";
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) {
            // Only the exact lowercase text "true" marks a favorite. "TRUE", "1" or an empty cell
            // all give false.
            builder.setFavorite(value.equals("true"));
        }
    }

    private static class ArticleNumberColumnProcessor implements ColumnProcessor {
        @Override
        public String exportValue(GoodsItem item) {
            return item.getAnr();
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) {
            // An empty cell becomes null, so the article number is stored as absent rather than as
            // an empty string.
            builder.setAnr(StringUtils.toNullIfEmpty(value));
        }
    }

    private static class EanColumnProcessor implements ColumnProcessor {
        @Override
        public String exportValue(GoodsItem item) {
            return item.getEan();
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) {
            builder.setEan(StringUtils.toNullIfEmpty(value));
        }
    }

    private static class AttachedArticleColumnProcessor implements ColumnProcessor {
        @Override
        public String exportValue(GoodsItem item) {
            GoodsItem attachedArticle = item.getAttachedArticle();
            return attachedArticle == null ? null : attachedArticle.getUid();
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) throws ParseException {
            // When the attached-article feature is off, this column has no effect at all. An empty
            // cell leaves the article without a parent.
            if (!context.getResources().getBoolean(R.bool.feature_attached_article)) {
                return;
            }

            if (StringUtils.isEmpty(value)) {
                return;
            }

            InventoryItemProvider inventoryItemProvider = new InventoryItemProvider(context);

            // The cell holds the uid that exportValue wrote, and the lookup uses it as the
            // article's id in the inventory provider.
            GoodsItem attachedArticleCandidate = inventoryItemProvider.getById(value);
            if (attachedArticleCandidate == null) {
                throw new ParseException("No attached article was found for UID: " + value + ". "
                        + "Attached articles must be imported in order before the origin articles.");
            }
            builder.setParent(attachedArticleCandidate);
        }
    }

    private static class UidColumnProcessor implements ColumnProcessor {
        @Override
        public String exportValue(GoodsItem item) {
            return item.getUid();
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) throws ParseException {
            // An empty cell gives no uid, so the item gets a new one.
            builder.setUid(StringUtils.toNullIfEmpty(value));
        }
    }

    private static class CreatedColumnProcessor implements ColumnProcessor {
        @Override
        public String exportValue(GoodsItem item) {
            return Long.toString(item.getCreatedTimestamp());
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) throws ParseException {
            try {
                // Reads back the long that export writes with Long.toString. An empty cell fails
                // too, because parseLong rejects it.
                builder.setCreatedTimestamp(Long.parseLong(value));
            } catch (NumberFormatException e) {
                throw new ParseException("Wrong format of created timestamp! Value '" + value + "'");
            }
        }
    }

    /**
     * MODIFIED is exported as a null cell and ignored on import, so the modification time is not
     * restored from the file.
     */
    private static class IgnoredColumnProcessor implements ColumnProcessor {
        @Override
        public String exportValue(GoodsItem item) {
            return null;
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) {

        }
    }

    private static class GroupNameColumnProcessor implements ColumnProcessor {
        @Override
        public String exportValue(GoodsItem item) {
            ArticleGroupItem group = item.getArticleGroup();
            return group == null ? "" : group.getText();
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) {

            // An empty name leaves whatever group the builder already holds.
            if (StringUtils.isEmpty(value)) {
                return;
            }

            InventoryGroupProvider inventoryGroupProvider = new InventoryGroupProvider(context);

            // An existing group is reused unchanged. Say two rows both name a new group "Drinks",
            // with orders 3 and 5. The first row creates it, and its order step sets 3. The second
            // row finds it here with order 3, so its own value 5 is never applied.
            ArticleGroupItem group = inventoryGroupProvider.getByName(value);
            if (group != null) {
                builder.setGroup(group);
            } else {
                // The order -1 and the empty color act as placeholders. They tell the order and
                // color processors that this group's values may still be filled from the file.
                group = new ArticleGroupItem();
                group.setText(value);
                group.setOrder(-1);
                group.setColor("");

                builder.setGroup(group);
                inventoryGroupProvider.create(group);
            }

        }
    }

    private static class OrderColumnProcessor implements ColumnProcessor {
        @Override
        public String exportValue(GoodsItem item) {
            ArticleGroupItem group = item.getArticleGroup();
            return group == null ? "" : String.valueOf(group.getOrder());
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) throws ParseException {
            ArticleGroupItem group = builder.getGroup();
            // True only when the builder holds a custom group. Without a group, an empty cell is
            // accepted but any value is rejected. With a custom group, a value is required.
            boolean canEdit = !(group == null || group.getGroupType() != ArticleGroupItem.GroupType.CUSTOM);

            if (StringUtils.isEmpty(value)) {
                if (canEdit) {
                    throw new ParseException("Wrong Order value '" + value + "'. Order cannot be empty.");
                }
            } else {
                if (!canEdit) {
                    throw new ParseException("Wrong Order value '" + value + "'. Invalid group name.");
                } else {
                    // Only a group still at the -1 placeholder takes the order from the file, so
                    // the order of a group loaded by name stays as stored. parseInt's
                    // NumberFormatException is a subclass of IllegalArgumentException and is
                    // caught here.
                    if (group.getOrder() == -1) {
                        int order = 0;
                        try {
                            order = Integer.parseInt(value);
                        } catch (IllegalArgumentException e) {
                            throw new ParseException("Wrong Order value '" + value
                                    + "'. Value is not parsable as integer.", e);
                        }
                        group.setOrder(order);
                        new InventoryGroupProvider(context).update(group);
                    }
                }
            }
        }
    }

    private static class ColorColumnProcessor implements ColumnProcessor {
        @Override
        public String exportValue(GoodsItem item) {
            ArticleGroupItem group = item.getArticleGroup();
            return group == null ? "" : group.getColor();
        }

        @Override
        public void importValue(Context context, EntryStreamProvider streamProvider, FileImporter<GoodsItem> itemImporter,
                ArticleBuilder builder, String value) throws ParseException {
            ArticleGroupItem group = builder.getGroup();
            // Same rules as the order column: a color value needs a custom group on the builder,
            // and a custom group needs a color value.
            boolean canEdit = !(group == null || group.getGroupType() != ArticleGroupItem.GroupType.CUSTOM);

            if (StringUtils.isEmpty(value)) {
                if (canEdit) {
                    throw new ParseException("Wrong Color value '" + value + "'. Color cannot be empty.");
                }
            } else {
                if (!canEdit) {
                    throw new ParseException("Wrong Color value '" + value + "'. Invalid group name.");
                } else {
                    // Only a group whose color is still empty, as the name step leaves a new one,
                    // takes the color from the file. Color.parseColor only validates the text. The
                    // raw text is stored as it is, so "#FF0000" and a color name such as "red" are
                    // both kept exactly as written.
                    if (StringUtils.isEmpty(group.getColor())) {
                        try {
                            Color.parseColor(value);
                        } catch (IllegalArgumentException e) {
                            throw new ParseException("Wrong Color value '" + value
                                    + "'. Value is not parsable as color.", e);
                        }

                        group.setColor(value);
                        new InventoryGroupProvider(context).update(group);
                    }
                }
            }
        }
    }
}
