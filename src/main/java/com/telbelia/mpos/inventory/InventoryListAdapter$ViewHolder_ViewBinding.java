/*
 * Fills a ViewHolder's view fields from its row view. The overlay, name and price views are
 * required and throw if absent. The item image, checked mark and favourite icon are optional and
 * stay null when the layout lacks them, which is why the ViewHolder null-checks those three before
 * use. unbind clears all six fields and throws IllegalStateException if called twice.
 */
package com.telbelia.mpos.inventory;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class InventoryListAdapter$ViewHolder_ViewBinding implements Unbinder {
    private InventoryListAdapter.ViewHolder target;

    public InventoryListAdapter$ViewHolder_ViewBinding(InventoryListAdapter.ViewHolder target, View source) {
        this.target = target;

        // The overlay is the view that InventoryListAdapter attaches its selection click listener
        // to.
        target.overlay = Utils.findRequiredView(source, R.id.overlay, "field 'overlay'");
        target.textViewItemName = Utils.findRequiredViewAsType(source, R.id.text_item_name, "field 'textViewItemName'", TextView.class);
        target.textViewPricePerItem = Utils.findRequiredViewAsType(source, R.id.text_item_price_per_item, "field 'textViewPricePerItem'", TextView.class);
        target.imageViewItemImage = Utils.findOptionalViewAsType(source, R.id.image_item_image, "field 'imageViewItemImage'", ImageView.class);
        target.itemImageChecked = Utils.findOptionalViewAsType(source, R.id.item_image_checked, "field 'itemImageChecked'", ImageView.class);
        target.imageFavorite = Utils.findOptionalViewAsType(source, R.id.image_favorite, "field 'imageFavorite'", ImageView.class);
    }

    @Override
    public void unbind() {
        InventoryListAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.overlay = null;
        target.textViewItemName = null;
        target.textViewPricePerItem = null;
        target.imageViewItemImage = null;
        target.itemImageChecked = null;
        target.imageFavorite = null;
    }
}
