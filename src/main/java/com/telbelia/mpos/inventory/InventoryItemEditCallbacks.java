package com.telbelia.mpos.inventory;

import com.telbelia.mpos.app.ModelObservable;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.model.inventory.VatItem;

/**
 * What the item editor's view asks of its host. Some names do not say what the host does:
 * showTransaction picks the unit, setName sets the item name, setArticleNumber the article number,
 * finishView toggles the favourite flag and getInventory opens the attached-article picker.
 */
interface InventoryItemEditCallbacks extends ModelObservable<InventoryItemEditState> {

    void showTransaction(MeasurementUnitItem item);

    void selectVat(VatItem vatItem);

    void setName(String name);

    void setPrice(String text);

    void setCurrency(String value);

    void setArticleNumber(String productCode);

    void setBarcode(String data);

    void pickImage();

    void removeImage();

    void discardItem();

    void finishView();

    void openCategorySelect();

    void clearArticleGroup();

    void scanBarcode();

    void getInventory();

    void removeAttachedArticle();

    void save();

    void closeWithResult();
}
