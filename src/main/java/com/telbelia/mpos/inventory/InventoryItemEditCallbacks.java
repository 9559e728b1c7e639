/*
 * Declares the actions the inventory item editor's view can trigger on its host. The host also
 * exposes an InventoryItemEditState model through ModelObservable. Field setters take raw strings,
 * such as the price text, and the other methods are parameterless commands.
 */
package com.telbelia.mpos.inventory;

import com.telbelia.mpos.app.ModelObservable;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.model.inventory.VatItem;

/**
 * What the item editor's view asks of its host.
 */
interface InventoryItemEditCallbacks extends ModelObservable<InventoryItemEditState> {

    void setMeasurementUnit(MeasurementUnitItem item);

    void selectVat(VatItem vatItem);

    void setName(String name);

    void setPrice(String text);

    void setCurrency(String value);

    void setArticleNumber(String articleNumber);

    void setBarcode(String data);

    void pickImage();

    void removeImage();

    void discardItem();

    void toggleFavorite();

    void openCategorySelect();

    void clearArticleGroup();

    void scanBarcode();

    void pickAttachedArticle();

    void removeAttachedArticle();

    void save();

    void closeWithResult();
}
