/*
 * Hosts a picker for choosing an article to attach to another item. The activity owns an
 * InventoryLoader, passes it the target item's uid and currency code from the launch intent, and
 * relays listener registration from its fragment. It returns the chosen item as its result. The
 * loader is parcelled into the saved state under "model" and restored from there.
 */
package com.telbelia.mpos.inventory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.ui.activity.BaseActivity;

public class PickupAttachedArticleActivity extends BaseActivity implements InventoryCallback{

    private InventoryLoader pickupModel;

    private static final String ITEM_TO_PICK_ATTACHED_ITEM_TO_UID = "itemToPickAttachedItemToUid";
    private static final String ITEM_TO_PICK_ATTACHED_ITEM_TO_CURRENCY = "itemToPickAttachedItemToCurrency";

    /**
     * Both extras are read back in onSetupState under the same keys.
     */
    static Intent createIntent(Context context, String itemToPickAttahcedItemTo, String currencyCode){
        return new Intent(context, PickupAttachedArticleActivity.class)
                .putExtra(ITEM_TO_PICK_ATTACHED_ITEM_TO_UID, itemToPickAttahcedItemTo)
                .putExtra(ITEM_TO_PICK_ATTACHED_ITEM_TO_CURRENCY, currencyCode);

    }

    /**
     * A restored fragment is reused, and a new picker fragment is created only when none is passed
     * in.
     */
    @Override
    protected Object resolveFragment(Object savedFragment) {
        if (savedFragment == null){
            savedFragment = new PickupAttachedArticleFragment();
        }
        return savedFragment;
    }



    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        super.onSetupState(savedInstanceState);

        // A fresh start creates a new loader. A restore must find one under "model" or it throws,
        // so onSaveInstanceState has to keep using that key.
        if (savedInstanceState == null){
            pickupModel = new InventoryLoader();
        } else {
            pickupModel = savedInstanceState.getParcelable("model");
            if (pickupModel == null) {
                throw new IllegalStateException("No model saved in savedInstanceState " + savedInstanceState);
            }
        }

        CacheHolderFragment holderFragment = CacheHolderFragment.getOrAdd(getSupportFragmentManager());

        String itemToPickAttachedItemToUid = getIntent().getStringExtra(ITEM_TO_PICK_ATTACHED_ITEM_TO_UID);

        String itemToPickAttachedItemToCurrency= getIntent().getStringExtra(ITEM_TO_PICK_ATTACHED_ITEM_TO_CURRENCY);
        // The first argument is true only on a fresh start, so a restored loader is told it is
        // being resumed.
        pickupModel.load(savedInstanceState == null, this, holderFragment.imageCache, itemToPickAttachedItemToUid, itemToPickAttachedItemToCurrency);
    }

    @Override
    public void addListener(ModelListener<InventoryLoader> listener) {
        pickupModel.addListener(listener);
    }

    @Override
    public void onItemPicked(GoodsItem item) {
        // Callers must read the picked item from the "pickupedAttachedArticle" extra. finish
        // closes the picker right away.
        setResult(RESULT_OK, new Intent().putExtra("pickupedAttachedArticle", item));
        finish();
    }

    @Override
    public void removeListener(ModelListener<InventoryLoader> listener) {
        pickupModel.removeListener(listener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("model", pickupModel);
    }
}
