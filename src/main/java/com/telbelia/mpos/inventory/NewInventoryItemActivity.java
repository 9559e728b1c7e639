/*
 * Runs the screen for creating or editing one inventory item. It keeps a single
 * InventoryItemEditState, passes the edit calls coming from NewInventoryItemFragment into it, and
 * builds the activity result from it. onSetupState creates the state or restores it from the saved
 * bundle, then initializes it with the ArticleBuilder from the launching intent; every later
 * method assumes editModel is set. Results from the barcode scanner, the attached-article picker
 * and the category picker arrive in onActivityResult and are written into the state. Image picking
 * and item deletion report back as handler messages. The result is set again on finish, so the
 * caller gets the latest state however the screen closes.
 */
package com.telbelia.mpos.inventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.model.inventory.ArticleBuilder;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.util.PhotoUtils;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.Collection;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.INVENTORY_ITEM)
public class NewInventoryItemActivity extends BaseActivity implements InventoryItemEditCallbacks {

    /**
     * The one edit state that every callback shares. onSaveInstanceState stores it under "model"
     * and onSetupState reads it back under the same key, so the two keys must stay equal.
     */
    private InventoryItemEditState editModel;

    /**
     * onSetupState reads the "builder" extra under the same key, so renaming either side breaks
     * restoring the item.
     */
    public static Intent createIntent(Context context, ArticleBuilder builder, boolean creatingNewItem) {
        return new Intent(context, NewInventoryItemActivity.class)
                .putExtra("builder", builder)
                .putExtra("creatingNewItem", creatingNewItem);
    }

    @Override
    protected Object resolveFragment(Object savedFragment) {
        // Reusing the fragment the framework restored keeps a recreated activity from creating a
        // second form.
        return savedFragment == null ? new NewInventoryItemFragment() : savedFragment;
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        super.onSetupState(savedInstanceState);

        // A null bundle means a first start. Otherwise the state must have been saved, and a
        // missing one is treated as fatal instead of silently starting with an empty form.
        if (savedInstanceState == null) {
            editModel = new InventoryItemEditState();
        } else {
            editModel = savedInstanceState.getParcelable("model");
            if (editModel == null) {
                throw new IllegalStateException("No InventoryItemEditModel saved in savedInstanceState " + savedInstanceState);
            }
        }

        ArticleBuilder builder = getIntent().getParcelableExtra("builder");

        // The first argument is true only on a first start, which lets initialize tell a fresh
        // screen from a recreated one.
        editModel.initialize(savedInstanceState == null, this, builder);
        // set result that will be used for back button. Could be overridden by finish() call
        setResult(editModel.getResultCode(), editModel.createResultIntent());
    }

    @Override
    public void onHandlerMessage(Message msg) {

        // The codes match those passed to ImageCaptureFragment in pickImage (65537 and 65538) and
        // to DeleteItemsFragment in discardItem (65541). Each payload arrives as an Object[] in
        // msg.obj.
        switch (msg.what) {
            case 65541:
                // The first element is cast unchecked to the collection of deleted items. A null
                // collection is only logged.
                Object[] deletedArgs = (Object[]) msg.obj;
                Collection<GoodsItem> deletedItems = (Collection<GoodsItem>) deletedArgs[0];

                if (deletedItems != null) {
                    editModel.onItemsDeleted(deletedItems);
                } else {
                    Log2.warn("BaseActivity", "ON_SELECTED_ITEMS_DELETED_ACTION with null deletedItems");

                }
                break;
            case 65537:
                editModel.beginLoadingPicture();
                break;
            case 65538:
                // Temporary photo files are cleared before the picked Uri, the first element of
                // msg.obj, is stored in the state.
                PhotoUtils.deleteTempPhotos(this);

                Object[] arr = (Object[]) msg.obj;
                editModel.setPicture((Uri) arr[0]);
                break;
            default:
                super.onHandlerMessage(msg);
        }
    }

    @Override
    public void addListener(ModelListener<InventoryItemEditState> listener) {
        editModel.addListener(listener);
    }

    @Override
    public void setMeasurementUnit(MeasurementUnitItem item) {
        editModel.setMeasurementUnit(item);
    }

    @Override
    public void selectVat(VatItem vatItem) {
        editModel.setVatItem(vatItem);
    }

    @Override
    public void setName(String name) {
        editModel.setName(name);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        onMessage(getMessageHandler().obtainMessage(65537));
        onMessage(getMessageHandler().obtainMessage(65538));
        onMessage(getMessageHandler().obtainMessage(65541));
    }

    @Override
    public void removeListener(ModelListener<InventoryItemEditState> listener) {
        editModel.removeListener(listener);
    }

    @Override
    public void setPrice(String text) {
        editModel.setPrice(text);
    }

    @Override
    public void setCurrency(String value) {
        editModel.setCurrency(value);
    }

    @Override
    public void setArticleNumber(String articleNumber) {
        editModel.setArticleNumber(articleNumber);
    }

    @Override
    public void setBarcode(String data) {
        editModel.setBarcode(data);
    }

    @Override
    public void finish() {
        // Setting the result here covers every way of finishing, not only closeWithResult, and
        // replaces the default result set in onSetupState.
        setResult(editModel.getResultCode(), editModel.createResultIntent());
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes match the startActivityForResult calls: 1 is scanBarcode, 2 is
        // pickAttachedArticle and 3 is openCategorySelect.
        switch (requestCode) {
            case 2:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                GoodsItem pickupArticle = intent.getParcelableExtra("pickupedAttachedArticle");
                if (pickupArticle != null) {
                    editModel.setAttachedArticle(pickupArticle);
                }
                // falls through: the article group extras are read as well
            case 3:
                // Case 2 reaches this point only with RESULT_OK. A direct category-picker result
                // continues for any code except RESULT_CANCELED.
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }
                ArticleGroupItem article = intent.getParcelableExtra("pickupArticleGroupAction");
                if (article != null) {
                    editModel.setArticleGroup(article);
                }
                // When the picker changed the groups, the result is refreshed at once, so the
                // change reaches the caller even if the user later leaves with back.
                if (intent.getBooleanExtra("articleGroupsHaveChanged", false)) {
                    editModel.markGroupsChanged();
                    setResult(editModel.getResultCode(), editModel.createResultIntent());
                }

                break;
            case 1:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // A barcode result with RESULT_OK but no "code_text" is treated as fatal. The
                // scanned text replaces the current barcode.
                String barcode = intent.getExtras().getString("code_text");
                if (barcode == null) {
                    throw new IllegalStateException("BarcodeScan activity finished with OK result but no barcode is saved in the intent "
                            + intent.getExtras());
                }
                editModel.setBarcode(barcode);
                return;
        }

        // Reached after the group cases break and for any other request code. The barcode case
        // returns before it.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("model", editModel);
    }

    @Override
    public void onStop() {
        super.onStop();
        // isFinishing separates a real close from a stop caused by backgrounding or recreation, so
        // a picture is kept while the screen can still come back.
        if (isFinishing()) {
            editModel.discardUnusedPicture();
        }
    }

    @Override
    public void pickImage() {
        // The two codes are the messages handled in onHandlerMessage: 65537 starts the loading
        // indicator and 65538 delivers the picked Uri.
        addFragment(ImageCaptureFragment
                .newInstance(65537, 65538));
    }

    @Override
    public void removeImage() {
        editModel.removePicture();
    }

    @Override
    public void discardItem() {

        // Deletion runs through DeleteItemsFragment, which reports back with message 65541.
        // Without a saved item, only an error is logged.
        GoodsItem selItem = editModel.getSavedItem();
        if (selItem != null) {
            addFragment(DeleteItemsFragment
                    .newInstanceForItem(selItem, false, 65541));
        } else {
            Log2.error("BaseActivity", "Unable to delete item with id '" + editModel.getItemUid() + "' because it was not found in DB");
        }

    }

    @Override
    public void toggleFavorite() {
        editModel.toggleFavorite();
    }

    @Override
    public void openCategorySelect() {
        Intent listIntent = InventoryGroupManagementActivity.createPickupIntent(this);

        startActivityForResult(listIntent, 3);
        // Plays the slide-up transition for the picker and records the category-select screen
        // view.
        overridePendingTransition(R.anim.slide_up, R.anim.do_nothing);
        GoogleAnalyticsScreen.Screen.INVENTORY_CATEGORY_SELECT.sendScreen(this);
    }

    @Override
    public void clearArticleGroup() {
        editModel.setArticleGroup(null);
    }

    @Override
    public void scanBarcode() {
        startActivityForResult(new Intent(this, BarcodeScannerActivity.class), 1);
    }

    @Override
    public void pickAttachedArticle() {
        String uid = editModel.getItemUid();
        String currency = editModel.getCurrency();
        // The picker is given the item's currency, so a missing currency is treated as fatal
        // instead of opening an unfiltered picker.
        if (currency == null) {
            throw new IllegalStateException(
                    "Currency is not set while trying to set attached article. Currency should be always set");
        }
        // Request code 2 routes the picked article back to the first case in onActivityResult.
        startActivityForResult(PickupAttachedArticleActivity.createIntent(this, uid, currency),
                2);
    }

    @Override
    public void removeAttachedArticle() {
        editModel.setAttachedArticle(null);
    }

    @Override
    public void save() {
        editModel.save();
    }

    @Override
    public void closeWithResult() {
        setResult(editModel.getResultCode(), editModel.createResultIntent());
        finish();
    }
}
