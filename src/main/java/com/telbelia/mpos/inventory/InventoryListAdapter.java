/*
 * Adapts a list of goods items into inventory rows, with a ViewHolder kept on each row view
 * through its tag. The holder remembers the last name, price, currency, unit, image path and
 * checked flag it drew, and skips view updates when they repeat. Items without an image file get a
 * shared placeholder; others come from an ImageCache or are loaded by BitmapLoadTask on one shared
 * background thread. A guard stops a late result from landing on a reused row. Row taps change the
 * drawn selection only when a SelectionFilter is given.
 */
package com.telbelia.mpos.inventory;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.model.inventory.MeasurementUnitItem;
import com.telbelia.mpos.model.inventory.VatItem;
import com.telbelia.mpos.task.BitmapLoadTask;
import com.telbelia.mpos.ui.view.WeakBitmapDrawable;
import com.telbelia.mpos.util.DecimalHelper;
import com.telbelia.mpos.util.DisplayFormatter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import securetrading.mpos.trust.R;

public class InventoryListAdapter extends ArrayAdapter<GoodsItem> {

    private final ImageCache imageCache;
    private final boolean vatEnabled;
    /**
     * When null, rows get no click listener, so selection cannot be toggled from the list.
     */
    private SelectionFilter selectionFilter = null;
    /**
     * Only read, on every getView and every tap; the adapter never writes to it.
     */
    private SelectionSet selectionState;
    private final LayoutInflater inflater;

    /**
     * Receives the item and its current selected state and returns the state to draw; the row is
     * rebound only when the two differ.
     */
    public interface SelectionFilter {
        boolean accept(GoodsItem item, boolean decisionState);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageCache imageCache;

        /**
         * Markers for "nothing bound yet", so the first bind compares the real price and unit
         * against them rather than against null.
         */
        static final BigDecimal unsetPrice = new BigDecimal(-1);
        static final MeasurementUnitItem emptyPriceInfo = new MeasurementUnitItem();

        private BigDecimal price = unsetPrice;
        private String itemName = "";
        private String currency = "";
        private String imagePath = "";
        private MeasurementUnitItem priceInfo = emptyPriceInfo;
        private boolean checked;
        private final boolean vatEnabled;

        @BindView(R.id.text_item_name)
        TextView textViewItemName;
        @BindView(R.id.text_item_price_per_item)
        TextView textViewPricePerItem;
        @BindView(R.id.image_item_image)
        ImageView imageViewItemImage;
        @BindView(R.id.overlay)
        View overlay;
        @BindView(R.id.item_image_checked)
        ImageView itemImageChecked;
        @BindView(R.id.image_favorite)
        ImageView imageFavorite;

        /**
         * The view fields are bound first because bind writes to them; binding here happens only
         * for a non-null item.
         */
        public ViewHolder(View itemView, final GoodsItem item, boolean isChecked, boolean vatIsEnabled, ImageCache withImageCache) {
            super(itemView);
            imageCache = withImageCache;
            ButterKnife.bind(this, itemView);
            vatEnabled = vatIsEnabled;
            if (item != null) {
                bind(item, isChecked);
            }
        }

        /**
         * Example: with "" stored, a bind of "" is skipped, while a null name calls setText(null)
         * and stores "", so repeated null names keep calling setText.
         */
        private void setItemName(String newItemName) {
            if (itemName.equals(newItemName)) {
                return;
            }
            textViewItemName.setText(newItemName);
            itemName = newItemName == null ? "" : newItemName;
        }

        private void bindImage(String newImagePath, boolean setChecked) {
            // Without the optional image view the whole method returns early, so the checked mark
            // is not updated either.
            if (imageViewItemImage == null) {
                return;
            }
            if (imagePath.equals(newImagePath) && checked == setChecked) {
                return;
            }
            // getCachedBitmap returns the placeholder for a null or missing file and null for an
            // existing file, so shouldLoadFromIO is true exactly when the file exists.
            Bitmap cachedBitmap = ImageLoader.getCachedBitmap(newImagePath);
            boolean shouldLoadFromIO = cachedBitmap == null;
            if (!shouldLoadFromIO) {
                imageViewItemImage.setImageBitmap(cachedBitmap);
            } else {
                ImageLoader.load(newImagePath, imageViewItemImage, imageCache);
            }

            // Hook that runs on every bind getting past the checks above, with true when the image
            // goes through the loader.
            onCheckedChanged(shouldLoadFromIO);
            imageViewItemImage.setScaleType(ImageLoader.scaleTypeFor(newImagePath));
            if (itemImageChecked != null) {
                itemImageChecked.setVisibility(ImageLoader.visibilityOf(setChecked));
            }
            // A placeholder bind stores "", so a row with a missing file redoes this work on each
            // bind, while a stored loaded path lets later binds with the same checked flag be
            // skipped.
            this.imagePath = newImagePath == null || !shouldLoadFromIO ? "" : newImagePath;
            this.checked = setChecked;
        }

        private void bindPrice(BigDecimal newPrice, String newCurrency, MeasurementUnitItem newPriceInfo) {
            // BigDecimal.equals also compares scale, so 5 and 5.00 count as different prices and
            // cause a redraw.
            if (price.equals(newPrice) && currency.equals(newCurrency) && priceInfo.equals(newPriceInfo)) {
                return;
            }
            // Prices that DecimalHelper.isWholeNumber reports as whole get 0 decimals; all others
            // get 2.
            boolean pricePerItem = DecimalHelper.isWholeNumber(newPrice);
            int decimals = pricePerItem ? 0 : 2;
            String price = DisplayFormatter.formatPriceWithCurrencyCode(newPrice, decimals, newCurrency, textViewPricePerItem.getContext());
            textViewPricePerItem.setText(price);
            this.price = newPrice == null ? unsetPrice : newPrice;
            currency = newCurrency == null ? "" : newCurrency;
            priceInfo = newPriceInfo == null ? emptyPriceInfo : newPriceInfo;
        }

        /**
         * VAT counts as shown only when the feature_vat_support resource is true, vatEnabled is
         * set, and the item's VAT item equals VatItem.DEFAULT.
         */
        private boolean isVatShown(boolean vatEnabled, VatItem vatItem) {
            return resources().getBoolean(R.bool.feature_vat_support) && vatEnabled && VatItem.DEFAULT.equals(vatItem);
        }

        private Resources resources() {
            return textViewPricePerItem.getContext().getResources();
        }

        /**
         * The price turns red when VAT is shown for the item or the price is zero or negative: 0
         * or -1 is red, while 0.01 is red only if VAT is shown.
         */
        private boolean shouldHighlightPrice(GoodsItem item, boolean vatEnabled) {
            return isVatShown(vatEnabled, item.getVatItem()) || isNonPositive(item.getPrice());
        }

        public void bind(final GoodsItem item, boolean isChecked) {
            setItemName(item.getText());
            bindPrice(item.getPrice(), item.getCurrency(), item.getMeasurementUnit());
            bindImage(item.getImagePath(), isChecked);
            setPriceColor(shouldHighlightPrice(item, vatEnabled));
            if (imageFavorite != null) {
                imageFavorite.setVisibility(item.isFavorite() ? View.VISIBLE : View.GONE);
            }
        }

        protected void setPriceColor(boolean highlightRed) {
            int color = ContextCompat.getColor(
                    textViewPricePerItem.getContext(), highlightRed ? R.color.red_dark : R.color.gray_79);
            textViewPricePerItem.setTextColor(color);
        }

        protected boolean isNonPositive(BigDecimal price) {
            return price.compareTo(BigDecimal.ZERO) <= 0;
        }

        protected void onCheckedChanged(boolean shouldLoadFromIO) {
        }

        /**
         * Decoded once when the class loads, from the app context, and shared by every row that
         * shows the placeholder; the drawable must be a BitmapDrawable for this cast to succeed.
         */
        private static final Bitmap noImageBitmap =
                ((BitmapDrawable) ContextCompat.getDrawable(SmartPosApp.getContext(), R.drawable.noimage)).getBitmap();

        static class ImageLoader {
            /**
             * Static, so every holder's loads queue on the same single thread and run one at a
             * time.
             */
            static final Executor executor = Executors.newSingleThreadExecutor();

            static int visibilityOf(boolean showCheckbox) {
                return showCheckbox ? View.VISIBLE : View.GONE;
            }

            /**
             * Existing files are fitted to the view; the placeholder shown for missing ones is
             * centred without scaling.
             */
            static ImageView.ScaleType scaleTypeFor(String path) {
                return fileExists(path) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER;
            }

            /**
             * The image cache is tried first, and a new task starts only if this view has no
             * pending task for the same path. The WeakBitmapDrawable holding the task is set
             * before the task starts, so shouldLoad and the callback can find the task through the
             * view's drawable.
             */
            static void load(String path, ImageView imageView, ImageCache imageCache) {
                Bitmap cached = imageCache.getBitmap(path);
                if (cached != null) {
                    imageView.setImageBitmap(cached);
                } else if (shouldLoad(path, imageView)) {
                    Resources res = imageView.getContext().getResources();
                    BitmapCallback callback = new BitmapCallback(imageView);
                    BitmapLoadTask task = new BitmapLoadTask(callback, path, imageCache);
                    imageView.setImageDrawable(new WeakBitmapDrawable(res, task));
                    task.executeOnExecutor(executor);
                }
            }

            /**
             * Example: a reused view still loading "a.jpg" that is asked for "b.jpg" cancels the
             * old task and returns true; asked for "a.jpg" again, it returns false and the running
             * load stands. A view without a task drawable returns true.
             */
            static boolean shouldLoad(String path, ImageView imageView) {
                BitmapLoadTask task = getLoadTask(imageView);
                if (task != null) {
                    String imagePath = task.getPath();
                    if (imagePath == null || !imagePath.equals(path)) {
                        task.cancel(true);
                    } else {
                        return false;
                    }
                }
                return true;
            }

            public static Bitmap getCachedBitmap(String path) {
                if (!fileExists(path)) {
                    return noImageBitmap;
                }
                return null;
            }

            /**
             * The task is found only through a WeakBitmapDrawable the view currently shows; any
             * other drawable, or a null view, gives null.
             */
            private static BitmapLoadTask getLoadTask(ImageView view) {
                if (view != null) {
                    Drawable drawable = view.getDrawable();
                    if (drawable instanceof WeakBitmapDrawable) {
                        WeakBitmapDrawable weakBitmapDrawable = (WeakBitmapDrawable) drawable;
                        return weakBitmapDrawable.getTask();
                    }
                }
                return null;
            }

            private static boolean fileExists(String path) {
                if (path != null) {
                    File file = new File(path);
                    return file.exists();
                }
                return false;
            }
        }

        /**
         * Holds the view and the task weakly, so this callback does not keep either of them
         * reachable.
         */
        static class BitmapCallback implements BitmapLoadTask.BitmapListener {

            private final WeakReference<ImageView> imageViewRef;
            private WeakReference<BitmapLoadTask> taskRef;

            BitmapCallback(ImageView imageView) {
                this.imageViewRef = new WeakReference<>(imageView);
                this.taskRef = new WeakReference<>(null);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                if (bitmap != null) {
                    ImageView imageView = imageViewRef.get();
                    BitmapLoadTask taskForThisImageView = ImageLoader.getLoadTask(imageView);
                    // The bitmap is applied only if the view still shows the drawable of the task
                    // this callback recorded, so a view rebound to another path keeps its newer
                    // image; null bitmaps and collected views are ignored.
                    if (taskRef.get() == taskForThisImageView && imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }

            /**
             * Records the task that the identity check in onBitmapLoaded compares against.
             */
            @Override
            public void onTaskCreated(BitmapLoadTask task) {
                this.taskRef = new WeakReference<>(task);
            }
        }
    }

    public InventoryListAdapter(Activity context, List<GoodsItem> items, SelectionSet selectionState, SelectionFilter selectionFilter,
                                ImageCache imageCache, boolean vatIsEnabled) {
        super(context, R.layout.inventory_list_item, items);
        this.selectionFilter = selectionFilter;
        this.selectionState = selectionState;
        this.imageCache = imageCache;
        inflater = context.getLayoutInflater();
        this.vatEnabled = vatIsEnabled;
    }

    /**
     * When a filter exists, a fresh listener is set on each getView, so a reused row's overlay
     * acts on the item it now shows.
     */
    private void bindClickListener(final GoodsItem item, final InventoryListAdapter.ViewHolder holder) {
        if (selectionFilter != null) {
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Selection is read at tap time, not at bind time, so a change made elsewhere
                    // since the row was drawn is taken into account.
                    boolean wasSelected = selectionState.isSelected(item);
                    boolean newSelectionState = selectionFilter.accept(item, wasSelected);
                    if (wasSelected != newSelectionState) {
                        holder.bind(item, newSelectionState);
                    }
                }
            };
            holder.overlay.setOnClickListener(listener);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodsItem item = getItem(position);
        View rowView = convertView;
        InventoryListAdapter.ViewHolder holder;
        boolean isChecked = selectionState.isSelected(item);
        // A reused row is rebound through the holder in its tag, while a new row is inflated and
        // bound inside the holder constructor; both paths end bound before the click listener is
        // attached.
        if (rowView != null) {
            holder = (InventoryListAdapter.ViewHolder) convertView.getTag();
            holder.bind(item, isChecked);
        } else {
            rowView = inflater.inflate(R.layout.inventory_list_item, parent, false);
            holder = new InventoryListAdapter.ViewHolder(rowView, item, isChecked, vatEnabled, imageCache);
            rowView.setTag(holder);
        }

        bindClickListener(item, holder);

        // setSelected(true) is what lets a TextView with marquee ellipsizing scroll its text.
        TextView nameView = rowView.findViewById(R.id.text_item_name);
        nameView.setSelected(true);

        return rowView;
    }
}
