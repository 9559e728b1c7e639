/*
 * Binds BasketArticleItemView's seven annotated view fields to the views in its layout by id, and
 * clears them again on unbind, in the ButterKnife binding pattern. Each lookup fails with the
 * quoted field description if the view is missing or has the wrong type. No click listeners are
 * attached here, because the row installs them itself in setListeners.
 */
package com.telbelia.mpos.checkout;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class BasketArticleItemView_ViewBinding implements Unbinder {
    private BasketArticleItemView target;

    public BasketArticleItemView_ViewBinding(BasketArticleItemView target, View source) {
        this.target = target;

        // The layout field is declared as a plain View, so it is looked up without a type check.
        target.layout = Utils.findRequiredView(source, R.id.layout, "field 'layout'");
        target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
        target.textViewName = Utils.findRequiredViewAsType(source, R.id.text_item_name, "field 'textViewName'", TextView.class);
        target.textViewCount = Utils.findRequiredViewAsType(source, R.id.text_item_count, "field 'textViewCount'", TextView.class);
        target.textViewMeasurementUnit = Utils.findRequiredViewAsType(source, R.id.text_item_measurement_unit, "field 'textViewMeasurementUnit'", TextView.class
        );
        target.textViewPriceTotal = Utils.findRequiredViewAsType(source, R.id.text_item_price_total, "field 'textViewPriceTotal'", TextView.class);
        target.removeButton = Utils.findRequiredViewAsType(source, R.id.remove, "field 'removeButton'", ImageButton.class);
    }

    @Override
    public void unbind() {
        BasketArticleItemView target = this.target;
        // Calling unbind a second time fails, because the first call has already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.layout = null;
        target.imageView = null;
        target.textViewName = null;
        target.textViewCount = null;
        target.textViewMeasurementUnit = null;
        target.textViewPriceTotal = null;
        target.removeButton = null;
    }
}
