/*
 * Builds a local GoodsItem from one cloud InventoryItem by passing its fields through dedicated
 * converters for currency, price, measurement unit, category and VAT rate. Converting the group
 * and the VAT rate may insert new rows into local storage. When the item has an image id, the
 * article gets a local photo path and a service is started to fetch the image into that file.
 * Builder validation failures, thrown as ValueException, are rethrown as
 * CloudInvalidParameterException carrying the localized message.
 */
package com.telbelia.mpos.cloud.model2;

import android.content.Context;

import com.telbelia.cloud.merchantportal.InventoryItem;
import com.telbelia.mpos.cloud.CloudSynchronizationService;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.mpos.cloud.exception.CloudInvalidParameterException;
import com.telbelia.mpos.model.ValueException;
import com.telbelia.mpos.model.inventory.ArticleBuilder;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.util.PhotoUtils;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.io.File;

class InventoryItemConverter extends Converter<InventoryItem, GoodsItem> {

    InventoryItemConverter(Context context) {
        super(context);
        currencyConverter = new CurrencyConverter(context);
        measurementUnitConverter = new MeasurementUnitConverter(context);
        decimalConverter = new DecimalConverter(context);
        vatRateConverter = new VatRateConverter(context);
        articleGroupConverter = new ArticleGroupConverter(context);
    }

    public GoodsItem convert(InventoryItem inventoryItem) throws CloudException {
        if (inventoryItem == null) {
            throw new CloudInvalidParameterException("'inventoryItem' can't be null");
        }

        try {
            ArticleBuilder builder = ArticleBuilder.builder();

            // The cloud name becomes the article text; uid and anr are kept as they are.
            builder.setText(inventoryItem.getName());
            // The article keeps the currency as the string form of the converted SDK currency.
            String currency = currencyConverter.convert(inventoryItem.getCurrency()).toString();
            builder.setCurrency(currency);
            // A null price makes DecimalConverter throw, so an item without a price aborts the
            // conversion and, through the caller, the whole sync.
            builder.setPrice(decimalConverter.convert(inventoryItem.getPrice()));
            builder.setMeasurementUnit(measurementUnitConverter.convert(inventoryItem.getMeasurementUnit()));
            builder.setUid(inventoryItem.getUid());
            builder.setAnr(inventoryItem.getAnr());
            builder.setEan(inventoryItem.getEan());
            builder.setFavorite(inventoryItem.isFavourite());
            builder.setGroup(articleGroupConverter.getOrCreate(inventoryItem.getCategory()));
            builder.setTax(vatRateConverter.convert(inventoryItem.getVatRate()));

            // Only the path is set here; the file is written later by the started service, so it
            // may not exist yet when the article is built.
            if (!StringUtils.isEmpty(inventoryItem.getImageId())) {
                File itemImpageFile = PhotoUtils.getItemPhotoFile(context, inventoryItem.getImageId());
                builder.setImagePath(itemImpageFile.getAbsolutePath());
                uploadImage(inventoryItem.getImageId(), itemImpageFile);
            }

            return builder.build();
        } catch (ValueException e) {
            // errorTextId and its arguments form a localized string resource, so the message
            // matches the app's own validation text.
            throw new CloudInvalidParameterException(context.getString(e.errorTextId, e.getArguments()));
        }
    }

    private void uploadImage(String imageId, File destination) {
        context.startService(CloudSynchronizationService.createGetImageIntent(context, imageId, destination));
    }

    private final CurrencyConverter currencyConverter;

    private final DecimalConverter decimalConverter;

    private final MeasurementUnitConverter measurementUnitConverter;

    private final VatRateConverter vatRateConverter;

    private final ArticleGroupConverter articleGroupConverter;

    private static final String tag = Log2.shortTagOf(InventoryItemConverter.class);

}
