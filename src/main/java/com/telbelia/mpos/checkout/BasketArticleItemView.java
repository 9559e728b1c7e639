/*
 * A basket row that shows one goods item with its image, name, count, unit, total and a remove
 * button. setArticleItem resets the cached shown values, redraws the row from a BasketItem and
 * installs click listeners. The row opens the item's detail, and the remove button sets its
 * quantity to zero, both through the host CheckoutView. updateView compares the new count, total
 * and currency with the values shown last and rewrites the text only when they differ.
 * playHighlight flashes the background green or red using the two animators built in the
 * constructor.
 */
package com.telbelia.mpos.checkout;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.inventory.ImageCache;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.util.DisplayFormatter;

import java.math.BigDecimal;

import securetrading.mpos.trust.R;

public class BasketArticleItemView extends LinearLayout {

    /**
     * These colours are shared by every row and loaded once by the first constructor; a greenColor
     * of 0 is taken to mean they have not been loaded yet.
     */
    private static int greenColor;
    private static int redColor;
    private static int transparentColor;

    @BindView(R.id.layout)
    View layout;

    @BindView(R.id.image)
    ImageView imageView;

    @BindView(R.id.text_item_name)
    TextView textViewName;

    @BindView(R.id.text_item_count)
    TextView textViewCount;

    @BindView(R.id.text_item_measurement_unit)
    TextView textViewMeasurementUnit;

    @BindView(R.id.text_item_price_total)
    TextView textViewPriceTotal;

    @BindView(R.id.remove)
    ImageButton removeButton;

    private CheckoutView callbacks;

    private GoodsItem articleItem;
    /**
     * Integer.MIN_VALUE serves as a marker for "nothing shown yet", so the first real count or
     * total always compares unequal and its text is written.
     */
    private final BigDecimal unsetAmount = new BigDecimal(Integer.MIN_VALUE);
    private final String blankText = "";
    private BigDecimal shownTotal = unsetAmount;
    private CharSequence shownCurrency = "";
    private BigDecimal shownCount = unsetAmount;

    private ValueAnimator positiveAnimator;
    private ValueAnimator negativeAnimator;

    public BasketArticleItemView(Context context) {
        this(context, null);
    }

    public BasketArticleItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasketArticleItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (greenColor == 0) {
            greenColor = ContextCompat.getColor(getContext(), R.color.green);
            redColor = ContextCompat.getColor(getContext(), R.color.red);
            transparentColor = ContextCompat.getColor(getContext(), R.color.transparent);
        }
        this.positiveAnimator = createHighlightAnimator(true);
        this.negativeAnimator = createHighlightAnimator(false);
        // The host context must implement CheckoutView, otherwise this cast throws
        // ClassCastException.
        callbacks = (CheckoutView) getContext();
    }

    private CharSequence formatTotal(BigDecimal total, CharSequence currency) {
        // A null total is shown as zero, followed by a space and the currency text.
        return String.format("%s %s", DisplayFormatter.formatAmount(total == null ? BigDecimal.ZERO : total), currency);
    }

    private void updateView(GoodsItem goodsItem, BigDecimal count, BigDecimal price) {
        if (shownTotal == null) {
            return;
        }

        Runnable bitmapUpdater;
        // Same three image cases as the detail dialog: no path clears the image, a cache hit sets
        // it at once, and a miss loads it in the background.
        if (goodsItem.getImagePath() != null) {
            ImageCache cache = ((CheckoutView) getContext()).getImageCache();
            Bitmap imageMap = cache.getBitmap(goodsItem.getImagePath());

            if (imageMap == null) {
                Runnable loader = CheckoutViewUtils.createImageLoader(goodsItem.getImagePath(), imageView, cache);

                AsyncTask.execute(loader);
            } else {
                bitmapUpdater = CheckoutViewUtils.createBitmapUpdater(imageMap, imageView);

                bitmapUpdater.run();
            }
        } else {
            bitmapUpdater = CheckoutViewUtils.createBitmapUpdater(null, imageView);

            bitmapUpdater.run();
        }
        textViewName.setText(goodsItem.getTextNormalized());

        // compareTo ignores the scale, so an equal count with another scale is not reformatted.
        if (shownCount.compareTo(count) != 0) {
            textViewCount.setText(DisplayFormatter.formatDecimal(count, goodsItem.getMeasurementUnit().getDecimalPlaces()));
        }

        // Multiplies the count argument by the item's price; for example, a count of 2 at a price
        // of 3.50 gives 7.00.
        BigDecimal total = count.multiply(goodsItem.getPrice());
        String currency = goodsItem.getCurrency();

        // Unlike the count check above, equals is scale-sensitive, so a total of 7.0 against a
        // shown 7.00 counts as changed and is redrawn.
        if (!shownTotal.equals(total) || !shownCurrency.equals(currency)) {
            textViewPriceTotal.setText(formatTotal(total, currency));
            shownTotal = total == null ? unsetAmount : total;
            shownCurrency = currency == null ? blankText : currency;
        }

        String measurementUnit;
        // A zero count shows no unit text at all.
        if (count.compareTo(BigDecimal.ZERO) == 0) {
            measurementUnit = blankText;
        } else {
            measurementUnit = goodsItem.getMeasurementUnit().getShortText();

            // Pad single-character units with a trailing space.
            if (measurementUnit.length() == 1) {
                measurementUnit += " ";
            }
        }
        textViewMeasurementUnit.setText(measurementUnit);
        // INVISIBLE hides the remove button for a zero price but keeps its space, so the row
        // layout does not shift.
        removeButton.setVisibility(price.compareTo(BigDecimal.ZERO) == 0 ? INVISIBLE : VISIBLE);
        // Records what is now shown, so the next updateView can compare against it.
        shownCount = count;
        shownTotal = total == null ? unsetAmount : total;
        shownCurrency = currency == null ? blankText : currency;
    }

    private ValueAnimator createHighlightAnimator(boolean positive) {
        // Animates setBackgroundColor from transparent to green or red and back to transparent
        // over 400 ms. The ArgbEvaluator makes the ints blend as colours instead of as plain
        // numbers.
        ValueAnimator animator = ObjectAnimator.ofInt(this, "backgroundColor", transparentColor,
                                                      positive ? greenColor : redColor, transparentColor);
        animator.setDuration(400);
        animator.setEvaluator(new ArgbEvaluator());
        animator.setRepeatCount(0);

        return animator;
    }

    private void setListeners(final GoodsItem item) {
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BasketArticleItemView.this.callbacks.showArticleDetail(item);
            }
        });
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remove article from basket.
                BasketArticleItemView.this.callbacks.setArticleQuantity(item, BigDecimal.ZERO);
            }
        });
    }

    void playHighlight(boolean up) {
        ValueAnimator animator = up ? positiveAnimator : negativeAnimator;
        // Cancelling first makes a repeated highlight restart from transparent instead of being
        // ignored while one is already running.
        animator.cancel();
        animator.start();
    }

    /**
     * Two null items count as the same; otherwise the check uses GoodsItem.equals.
     */
    boolean isSameItem(GoodsItem goodsItem) {
        if (articleItem == null) {
            return goodsItem == null;
        }
        return articleItem.equals(goodsItem);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding has to wait until inflation has finished, because only then do the child views
        // exist.
        ButterKnife.bind(this);
    }

    void setArticleItem(BasketItem basketItem) {
        articleItem = basketItem.getItem();
        // Resetting the shown values makes a reused row redraw all of its text for the new item.
        // Note that updateView receives the basket item's total price as its count and its unit
        // price as its price.
        shownTotal = unsetAmount;
        shownCurrency = blankText;
        shownCount = unsetAmount;
        updateView(articleItem, basketItem.getTotalPrice(), basketItem.getUnitPrice());

        setListeners(articleItem);
    }

}
