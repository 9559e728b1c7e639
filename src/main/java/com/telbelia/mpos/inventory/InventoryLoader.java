/*
 * Holds the goods list offered for picking and fills it through an AsyncTask. load stores the
 * context and cache, and then the background step queries the provider and drops the given
 * article's descendants. Observers are notified when a refresh starts, if one had finished before,
 * and again once the items are replaced on the main thread. getItemStore needs the context that
 * load sets, so load has to run before any store access.
 */
package com.telbelia.mpos.inventory;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.app.ObservableModel;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.model.inventory.GoodsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Loads goods items for a currency in the background and notifies observers. Only items and
 * needsRefresh survive parcelling. Context, image cache and provider stay null until load is called
 * again.
 */
class InventoryLoader extends ObservableModel {

    /**
     * onPostExecute replaces the contents in place. getItems returns a read-only view of this same
     * list, so callers see later reloads.
     */
    private final ArrayList<GoodsItem> items = new ArrayList<>();
    /**
     * Starts true, so the first load's onPreExecute sends no notification. It is cleared only when
     * results arrive.
     */
    private boolean needsRefresh = true;

    private InventoryItemProvider itemStore;
    private ImageCache imageCache;
    private Context context;

    InventoryLoader() {
    }

    public InventoryLoader asSelf() {
        return this;
    }

    /**
     * Removes in place, through the iterator, every item whose chain of attached articles reaches
     * article, the article itself included. Example: with B attached to A and C attached to B,
     * excluding A drops A, B and C and keeps an unrelated D. A null list yields an empty list.
     */
    private List<GoodsItem> removeDescendants(List<GoodsItem> items, GoodsItem article) {
        if (items == null) {
            return Collections.emptyList();
        }
        for (Iterator<GoodsItem> iterator = items.iterator(); iterator.hasNext(); ) {
            GoodsItem item = iterator.next();
            if (hasAncestor(article, item)) {
                iterator.remove();
            }
        }
        return items;
    }

    /**
     * Compares with equals at each step, starting with item itself and moving up through
     * getAttachedArticle until null.
     */
    private boolean hasAncestor(GoodsItem ancestor, GoodsItem item) {
        while (item != null) {
            if (item.equals(ancestor)) {
                return true;
            }
            item = item.getAttachedArticle();
        }
        return false;
    }

    void load(boolean isSet, final Context appContext, ImageCache imageCache, String articleId, String currency) {
        this.context = appContext;
        this.imageCache = imageCache;
        // Context and image cache are stored even when isSet is false, but then nothing loads.
        if (!isSet) {
            return;
        }
        new AsyncTask<Void, Void, List<GoodsItem>>() {
            @Override
            protected List<GoodsItem> doInBackground(Void... params) {
                InventoryItemProvider itemStore = getItemStore();
                // A null articleId is passed as "-", and descendants are filtered only when an id
                // was given.
                List<GoodsItem> items = itemStore.getByCurrencyExcept(articleId == null ? "-" : articleId, currency);
                if (articleId != null && items != null) {
                    // If getById returns null, equals never matches, so no item is removed.
                    GoodsItem article = getItemStore().getById(articleId);
                    items = removeDescendants(items, article);
                }
                return items;
            }

            @Override
            protected void onPreExecute() {
                // Notifies only when the previous load had finished, so a second load started
                // before the first completes adds no extra start notice.
                if (!needsRefresh) {
                    needsRefresh = true;
                    notifyListeners();
                }
            }

            @Override
            protected void onPostExecute(List<GoodsItem> allItems) {
                // Because the list is cleared first, a null result leaves it empty rather than
                // stale.
                items.clear();
                if (allItems != null) {
                    items.addAll(allItems);
                }
                needsRefresh = false;
                notifyListeners();
            }
        }.execute();
    }

    @Override
    public ObservableModel snapshot() {
        // Returns this same instance, not a copy.
        return this.asSelf();
    }

    ImageCache getImageCache() {
        return imageCache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    List<GoodsItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    private InventoryItemProvider getItemStore() {
        if (itemStore == null) {
            itemStore = new InventoryItemProvider(context.getApplicationContext());
        }
        return itemStore;
    }

    boolean isNeedsRefresh() {
        return needsRefresh;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: the list first, then the flag as one byte.
        dest.writeTypedList(items);
        dest.writeByte(needsRefresh ? (byte) 1 : (byte) 0);
    }

    private InventoryLoader(Parcel in) {
        in.readTypedList(items, GoodsItem.CREATOR);
        needsRefresh = in.readByte() != 0;
    }

    public static final Parcelable.Creator<InventoryLoader> CREATOR = new Parcelable.Creator<InventoryLoader>() {
        public InventoryLoader createFromParcel(Parcel source) {
            return new InventoryLoader(source);
        }

        public InventoryLoader[] newArray(int size) {
            return new InventoryLoader[size];
        }
    };
}
