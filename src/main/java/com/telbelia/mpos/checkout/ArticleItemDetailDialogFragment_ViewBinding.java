/*
 * Connects ArticleItemDetailDialogFragment's annotated fields and click handlers to the views of
 * an inflated layout, in the ButterKnife binding pattern. The constructor looks up each required
 * view by id and fails with the quoted field or method description if it is missing or of the
 * wrong type. It then attaches debouncing click listeners to the plus and minus buttons, which
 * call onPlus and onMinus. unbind undoes all of this and can run only once per binding.
 */
package com.telbelia.mpos.checkout;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import securetrading.mpos.trust.R;

public class ArticleItemDetailDialogFragment_ViewBinding implements Unbinder {
    private ArticleItemDetailDialogFragment target;

    /**
     * The button views are kept only so that unbind can remove their click listeners later.
     */
    private View minusView;
    private View plusView;

    public ArticleItemDetailDialogFragment_ViewBinding(final ArticleItemDetailDialogFragment target, View source) {
        this.target = target;

        View view;
        target.imageView = Utils.findRequiredViewAsType(source, R.id.goods_item_image, "field 'imageView'", ImageView.class);
        target.nameTextView = Utils.findRequiredViewAsType(source, R.id.goods_item_name, "field 'nameTextView'", TextView.class);
        target.priceTextView = Utils.findRequiredViewAsType(source, R.id.goods_item_price, "field 'priceTextView'", TextView.class
        );
        target.measurementTextView = Utils.findRequiredViewAsType(source, R.id.measurement_text_view, "field 'measurementTextView'", TextView
                .class);
        target.articleCount = Utils.findRequiredViewAsType(source, R.id.article_count, "field 'articleCount'", ArticleItemDetailDialogFragment.NonFullscreenEditText.class);
        target.measurementTextView2 = Utils.findRequiredViewAsType(source, R.id.measurement_text_view2, "field 'measurementTextView2'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_plus, "method 'onPlus'");
        plusView = view;
        // A DebouncingOnClickListener filters out rapid repeated taps, so a quick double tap does
        // not necessarily call onPlus twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onPlus();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_minus, "method 'onMinus'");
        minusView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onMinus();
            }
        });
    }

    @Override
    public void unbind() {
        ArticleItemDetailDialogFragment target = this.target;
        // A second unbind fails here, because the first one has already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imageView = null;
        target.nameTextView = null;
        target.priceTextView = null;
        target.measurementTextView = null;
        target.articleCount = null;
        target.measurementTextView2 = null;

        // Removing the listeners drops their references to the fragment, which the anonymous
        // listeners hold through target.
        plusView.setOnClickListener(null);
        plusView = null;
        minusView.setOnClickListener(null);
        minusView = null;
    }
}
