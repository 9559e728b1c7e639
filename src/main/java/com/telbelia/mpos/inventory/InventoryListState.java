/*
 * Holds the inventory screen's state (loaded items and article groups, item selection, search,
 * sliding group panel and cloud-sync flags) and calls notifyListeners whenever a visible value
 * changes. Loading runs on AsyncTasks that query the item and group providers in doInBackground
 * and change the shared lists only in onPostExecute, so the lists are only changed on the main
 * thread. initialize must run before anything that touches the context, because the context, the
 * image cache and, through them, the lazily built providers all depend on it. The state is
 * Parcelable, but the context, providers, image cache, action mode and pending dialog are not
 * written, so a restored instance needs initialize again.
 */
package com.telbelia.mpos.inventory;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;

import com.telbelia.mpos.adapter.ArticleGroupListener;
import com.telbelia.mpos.app.ObservableModel;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.CloudSynchronizationService;
import com.telbelia.mpos.cloud.SyncStateChecker;
import com.telbelia.mpos.database.InventoryGroupProvider;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.errors.ErrorDialogs;
import com.telbelia.mpos.model.CheckoutSortVariant;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.google.common.base.Objects;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import securetrading.mpos.trust.R;

/**
 * Inventory list state model with control, loading and saving logic
 */
class InventoryListState extends ArticleGroupListener.ArticleGroupsState {

    /**
     * Tag used for the warning refreshItem logs when a refresh result cannot be applied.
     */
    private static final String logTag = Log2.shortTagOf(InventoryListState.class);

    /**
     * Items currently shown. Load tasks replace them as a whole, refreshItem and
     * refreshItemsForGroups patch single entries, and getItems hands out only a read-only view.
     */
    private final List<GoodsItem> items = new ArrayList<>();
    private final List<ArticleGroupItem> groups = new ArrayList<>();
    private boolean selectionMode;
    /**
     * Error dialog set when the cloud check task cannot be built. hasDialog and takeDialog hand it
     * out once.
     */
    private ActionDialog.MessageDialogBuilder dialog;
    /**
     * Starts true so a new state reports loading until the first load or cloud check finishes.
     */
    private boolean loading = true;
    /**
     * Filter for the loaded items. refreshGroups resets it to ALL when the selected custom group
     * no longer exists.
     */
    private
    @NonNull
    ArticleGroupItem selectedGroup = ArticleGroupItem.ALL;
    private boolean panelExpanded;
    private
    @Nullable
    SelectionSet selection;
    /**
     * Set only by initialize. getImageCache throws until then.
     */
    private ImageCache imageCache;
    private Context context;
    private ActionMode actionMode;
    private String selectionTitle;
    /**
     * Set by the cloud check task when the configuration is reported as not synced, and cleared
     * when a later check says otherwise.
     */
    private boolean cloudSyncNeeded;
    private boolean searchMode;
    private
    @Nullable
    String searchQuery;
    private boolean panelDragging;

    private InventoryItemProvider itemStore;
    private InventoryGroupProvider groupStore;

    InventoryListState() {
    }

    /**
     * A new task is built on every call because an AsyncTask can run only once. selectedGroup and
     * searchQuery are read when doInBackground runs, so the values current at that moment decide
     * the result.
     */
    private AsyncTask<Void, Void, Bundle> createLoadTask() {
        return new AsyncTask<Void, Void, Bundle>() {
            // The providers are fetched when the task is built, on the calling thread, so their
            // lazy creation does not happen on the background thread.
            final InventoryItemProvider itemStore = getItemStore();
            final InventoryGroupProvider groupStore = getGroupStore();

            @Override
            protected void onPreExecute() {
                // Notifies only when the flag actually flips, so a load that starts while another
                // is running sends no extra notification.
                if (!loading) {
                    loading = true;
                    notifyListeners();
                }
            }

            @Override
            protected Bundle doInBackground(Void... voids) {
                final Bundle result = new Bundle();
                // Filters by the selected group and the search query, which may be null, and sorts
                // alphabetically.
                final Collection<GoodsItem> items = itemStore.search(selectedGroup, CheckoutSortVariant.ALPHABET, searchQuery);
                result.putParcelableArrayList("inventoryItems", new ArrayList<>(items));
                result.putParcelableArrayList("inventoryGroups", new ArrayList<>(groupStore.getAll()));
                return result;
            }

            @Override
            protected void onPostExecute(Bundle bundle) {
                // A missing list leaves the current contents as they are. Only a list that is
                // present replaces them.
                final ArrayList<Parcelable> parcelables = bundle.getParcelableArrayList("inventoryItems");
                if (parcelables != null) {
                    items.clear();
                    // The double cast is needed because the Bundle returns a list typed as
                    // Parcelable. It is unchecked and relies on the key holding only GoodsItem
                    // values.
                    items.addAll((Collection<? extends GoodsItem>) (Collection<?>) parcelables);
                }
                final ArrayList<Parcelable> groupParcels = bundle.getParcelableArrayList("inventoryGroups");
                if (groupParcels != null) {
                    groups.clear();
                    groups.addAll((Collection<? extends ArticleGroupItem>) (Collection<?>) groupParcels);
                }
                loading = false;
                notifyListeners();
            }
        };
    }

    /**
     * Built lazily from the application context, so it works only after initialize has set
     * context.
     */
    private InventoryItemProvider getItemStore() {
        if (itemStore == null) {
            itemStore = new InventoryItemProvider(context.getApplicationContext());
        }
        return itemStore;
    }

    private InventoryGroupProvider getGroupStore() {
        if (groupStore == null) {
            groupStore = new InventoryGroupProvider(context.getApplicationContext());
        }
        return groupStore;
    }

    /**
     * @return a read-only collection of inventory items
     */
    List<GoodsItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Created on demand, so a state restored from a parcel that held no selection still returns
     * one.
     */
    SelectionSet getSelection() {
        if (selection == null) {
            selection = new SelectionSet();
        }
        return selection;
    }

    ImageCache getImageCache() {
        if (imageCache == null) {
            throw new IllegalStateException("imageCache is null");
        }
        return imageCache;
    }

    void toggleSelectionMode() {
        selectionMode = !selectionMode;
        notifyListeners();
    }

    /**
     * With zero items the plain title is used. For example, 3 selected items picks the plural form
     * for 3 and formats 3 into it.
     */
    private void updateTitle(int selectedSize) {
        if (selectedSize == 0) {
            selectionTitle = context.getString(R.string.choose_items);
        } else {
            selectionTitle = String.format(
                    context.getResources().getQuantityString(R.plurals.choose_items_selected, selectedSize), selectedSize);
        }
    }

    /**
     * The flag is inverted: doNotSelect true deselects the item. The method throws unless
     * selection mode is on, then updates the title from the new selection size and notifies
     * listeners.
     */
    public void setItemSelected(GoodsItem item, boolean doNotSelect) {
        boolean selected = !doNotSelect;
        if (!selectionMode) {
            throw new IllegalStateException("onItemSelected when not in selection mode. Item: " + item + " " +
                    (selected ? "should be selected" : "should be deselected"));
        }
        getSelection().setSelected(item, selected);
        updateTitle(getSelection().size());
        notifyListeners();
    }

    boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Recomputes the title from the current selection size without notifying listeners, for
     * example after the state has been restored.
     */
    void refreshSelection() {
        updateTitle(getSelection().size());
    }

    /**
     * Fetches each given group's items with no search query and puts each fetched item in place of
     * the loaded item with the same uid. Fetched items that are not currently shown are ignored,
     * so this never adds or removes entries.
     */
    private void refreshItemsForGroups(List<ArticleGroupItem> groups) {
        new AsyncTask<Object, Integer, List<GoodsItem>>() {
            final InventoryItemProvider itemStore = getItemStore();

            @Override
            protected List<GoodsItem> doInBackground(Object... params) {
                List<GoodsItem> result = new ArrayList<>();
                for (ArticleGroupItem group : groups) {
                    final List<GoodsItem> items = itemStore.search(group, CheckoutSortVariant.ALPHABET, null);
                    if (items != null) {
                        result.addAll(items);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<GoodsItem> items) {
                // Listeners are notified only when something was fetched, even if no uid matched.
                if (!items.isEmpty()) {
                    for (GoodsItem item : items) {
                        replaceItem(item);
                    }
                    notifyListeners();
                }
            }

            private void replaceItem(GoodsItem goodsItem) {
                // Each replacement is a linear scan of the shown items, so the whole pass costs
                // fetched times shown.
                int index = indexOfUid(goodsItem.getUid());
                if (index >= 0) {
                    InventoryListState.this.items.set(index, goodsItem);
                }
            }

            private int indexOfUid(String uid) {
                for (int i = 0; i < InventoryListState.this.items.size(); i++) {
                    // Objects.equal also matches when both uids are null.
                    if (Objects.equal(uid, InventoryListState.this.items.get(i).getUid())) {
                        return i;
                    }
                }
                return -1;
            }

        }.execute();
    }

    /**
     * Always drops the action mode, title and selection, but notifies listeners only if selection
     * mode was actually on.
     */
    void exitSelectionMode() {
        actionMode = null;
        selectionTitle = null;
        getSelection().clear();
        if (selectionMode) {
            selectionMode = false;
            notifyListeners();
        }
    }

    /**
     * Counts from the store directly on the calling thread, ignoring the current group and search
     * filter.
     */
    long getStoredItemCount() {
        return getItemStore().count();
    }

    boolean hasActionMode() {
        return actionMode != null;
    }

    /**
     * Throws instead of returning null. Callers must check hasActionMode first.
     */
    ActionMode getActionMode() {
        if (actionMode == null) {
            throw new IllegalStateException("actionMode is null. Check first with #hasActionMode()");
        }
        return actionMode;
    }

    /**
     * Falls back to the default title when no selection title has been computed yet or it was
     * cleared by exitSelectionMode.
     */
    String getTitle() {
        return selectionTitle == null ? context.getString(R.string.choose_items) : selectionTitle;
    }

    boolean isLoading() {
        return loading;
    }

    void reload() {
        createLoadTask().execute();
    }

    boolean hasArticleGroupsSupport() {
        return context.getResources().getBoolean(R.bool.feature_article_groups_support);
    }

    void expandPanel() {
        if (!panelExpanded) {
            panelExpanded = true;
            notifyListeners();
        }
    }

    boolean isPanelExpanded() {
        return panelExpanded;
    }

    String getToolbarTitle() {
        // Shows the selected group's text when article groups are enabled, and the generic list
        // title otherwise.
        return hasArticleGroupsSupport() ? selectedGroup.getText() : context.getString(R.string.title_activity_goods_list);
    }

    @Override
    public List<ArticleGroupItem> getArticleGroups() {
        return Collections.unmodifiableList(groups);
    }

    /**
     * @return current selected group
     */
    @NonNull
    ArticleGroupItem getSelectedGroup() {
        return selectedGroup;
    }

    void collapsePanel() {
        if (panelExpanded) {
            panelExpanded = false;
            notifyListeners();
        }
    }

    /**
     * Dispatch panel offset change
     *
     * @param offset 0-1 range, 0 is collapsed, 1 is expanded
     */
    void updatePanelExpanded(float offset) {
        // Strictly greater than half counts as expanded. For example, an offset of 0.6 expands the
        // panel while exactly 0.5 keeps it collapsed, and listeners hear only about real changes.
        boolean offsetExpanded = offset > 0.5;
        if (offsetExpanded != panelExpanded) {
            this.panelExpanded = offsetExpanded;
            notifyListeners();
        }
    }

    void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
        notifyListeners();
    }

    /**
     * A pick counts only while the panel is expanded. The panel is collapsed without its own
     * notification because selectGroup always notifies.
     */
    void onGroupPicked(ArticleGroupItem item) {
        if (panelExpanded) {
            panelExpanded = false;
            selectGroup(item);
        }
    }

    void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        // Only DRAGGING sets the flag. Any other panel state clears it.
        this.panelDragging = newState == SlidingUpPanelLayout.PanelState.DRAGGING;
    }

    boolean isPanelDragging() {
        return panelDragging;
    }

    /**
     * With a null uid, reruns the current group and query search and replaces the whole list. With
     * a uid, fetches that one item and updates it in place, drops it, or logs a warning.
     */
    void refreshItem(@Nullable final String uid) {
        new AsyncTask<Void, Void, List<GoodsItem>>() {
            final InventoryItemProvider itemStore = getItemStore();

            private int indexOfUid(String itemUid) {
                for (int i = 0; i < InventoryListState.this.items.size(); i++) {
                    // itemUid is never null here, because this is called only on the branches
                    // where uid is set.
                    if (itemUid.equals(InventoryListState.this.items.get(i).getUid())) {
                        return i;
                    }
                }
                return -1;
            }

            @Override
            protected List<GoodsItem> doInBackground(Void... voids) {
                if (uid == null) {
                    // Same query as the load task, but the loading flag is left untouched, so the
                    // list is refreshed without showing a loading state.
                    return itemStore.search(selectedGroup, CheckoutSortVariant.ALPHABET, searchQuery);
                } else {
                    GoodsItem item = itemStore.getById(uid);
                    // A missing item becomes a null result, which onPostExecute treats as a
                    // deleted item.
                    return item == null ? null : Collections.singletonList(item);
                }
            }

            @Override
            protected void onPostExecute(List<GoodsItem> items) {
                Integer indexOfItemWithUid = null;
                // An empty full reload clears the list; a null result falls through to the warning.
                if (items != null && (uid == null || !items.isEmpty())) {
                    if (uid == null) {
                        InventoryListState.this.items.clear();
                        InventoryListState.this.items.addAll(items);
                        notifyListeners();
                        return;
                    } else {
                        indexOfItemWithUid = indexOfUid(uid);
                        if (indexOfItemWithUid >= 0) {
                            // An edited item that no longer fits the selected group is dropped.
                            // For example, moving an item out of the shown custom group removes
                            // it, while in ALL it is always replaced.
                            if (matchesFilter(items.get(0))) {
                                InventoryListState.this.items.set(indexOfItemWithUid, items.get(0));
                            } else {
                                // The cast selects remove(int index) instead of remove(Object),
                                // which would look for an Integer in the list.
                                InventoryListState.this.items.remove((int) indexOfItemWithUid);
                            }
                            notifyListeners();
                            return;
                        }
                    }
                } else if (uid != null) {
                    indexOfItemWithUid = indexOfUid(uid);
                    if (indexOfItemWithUid >= 0) {
                        InventoryListState.this.items.remove((int) indexOfItemWithUid);
                        notifyListeners();
                        return;
                    }
                }
                // Reached when a full reload returns null, or when the item with the given uid is
                // not in the shown list.
                Log2.warn(logTag, "Refreshing item finished with error. Fetched articleItems: '" + items
                        + "', editedItemUid='" + uid + "', indexOfItemWithUid=" + indexOfItemWithUid);
            }
        }.execute();
    }

    /**
     * Items are matched by equals. Listeners are not notified here. Finishing an active action
     * mode ends the selection UI.
     */
    void removeItems(Collection<GoodsItem> toRemove) {
        items.removeAll(toRemove);
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Leaving search mode with a non-empty query clears it through setSearchQuery, which starts a
     * reload.
     */
    void setSearchMode(boolean newValue) {
        if (searchMode != newValue) {
            searchMode = newValue;
            if (!newValue && !StringUtils.isEmpty(searchQuery)) {
                setSearchQuery("");
            }
            notifyListeners();
        }
    }

    boolean isSearchMode() {
        return searchMode;
    }

    /**
     * Binds the context and image cache on every call. When loadItemsIfNeeded is false, nothing is
     * loaded. When the cloud feature is on and the cloud is synchronized, loading goes through the
     * cloud check, which loads items only if no sync is needed.
     */
    void initialize(boolean loadItemsIfNeeded, Context context, ImageCache imageCache) {
        this.context = context;
        this.imageCache = imageCache;
        if (!loadItemsIfNeeded) {
            return;
        }

        if (context.getResources().getBoolean(R.bool.feature_cloud)) {
            if (CloudPreferences.getInstance().isCloudSynchronized()) {
                runCloudCheck(true);
            } else {
                createLoadTask().execute();
            }
        } else {
            createLoadTask().execute();
        }
    }

    /**
     * ALL accepts every item, FAVORITE accepts favourites only, and any other group accepts items
     * whose article group equals it.
     */
    private boolean matchesFilter(GoodsItem goodsItem) {
        if (Objects.equal(selectedGroup.getGroupType(), ArticleGroupItem.GroupType.ALL)) {
            return true;
        } else if (Objects.equal(selectedGroup.getGroupType(), ArticleGroupItem.GroupType.FAVORITE)) {
            return goodsItem.isFavorite();
        } else if (Objects.equal(selectedGroup, goodsItem.getArticleGroup())) {
            return true;
        }
        return false;
    }

    /**
     * Runs the configuration sync check off the main thread and, depending on its result, follows
     * it with an item load. It sets the same loading flag as the load task, so the two look alike
     * to listeners.
     */
    private AsyncTask<Void, Void, Boolean> createCloudCheckTask(final boolean loadItems) throws SQLException {
        return new AsyncTask<Void, Void, Boolean>() {
            final SyncStateChecker syncChecker = new SyncStateChecker(context);

            @Override
            protected void onPreExecute() {
                if (!loading) {
                    loading = true;
                    notifyListeners();
                }
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                return syncChecker == null ? null : syncChecker.isConfigurationSynced();
            }

            @Override
            protected void onPostExecute(Boolean isSynced) {
                boolean wasNeeded = cloudSyncNeeded;
                // A null result is treated as "no sync needed".
                boolean needed = isSynced != null && !isSynced;
                if (wasNeeded != needed) {
                    cloudSyncNeeded = needed;
                }
                loading = false;
                notifyListeners();
                // Loads when asked to, or when a sync that was needed is now resolved. For
                // example, checkCloudIfEnabled passes false, so items reload only if
                // cloudSyncNeeded goes from true to false.
                if (!needed && (loadItems || wasNeeded)) {
                    createLoadTask().execute();
                }
            }
        };
    }

    private void runCloudCheck(boolean loadItems) {
        try {
            createCloudCheckTask(loadItems).execute();
        } catch (SQLException e) {
            // Task creation failed, so nothing runs and the loading flag stays as it was. The UI
            // picks up the error through hasDialog and takeDialog.
            dialog = ErrorDialogs.createErrorDialog(context);
        }
    }

    boolean isCloudSynced() {
        return CloudPreferences.getInstance().isCloudSynchronized();
    }

    boolean isCloudSyncNeeded() {
        return cloudSyncNeeded;
    }

    void checkCloudIfEnabled() {
        if (context.getResources().getBoolean(R.bool.feature_cloud)) {
            runCloudCheck(false);
        }
    }

    boolean hasDialog() {
        return dialog != null;
    }

    /**
     * Requires a synchronized cloud and a non-empty configuration ID, throwing otherwise, then
     * asks the sync service to fetch that configuration.
     */
    void startCloudSync() {
        if (!isCloudSynced()) {
            throw new IllegalStateException("onCloudSyncInventory: Cloud is not synchronized");
        }
        String configId = CloudPreferences.getInstance().getCurrentConfigurationId();
        if (StringUtils.isEmpty(configId)) {
            throw new IllegalStateException("onCloudSyncInventory: Configuration ID is null or empty");
        }
        Intent getConfigIntent = CloudSynchronizationService.createGetConfigurationIntent(context, configId);
        context.startService(getConfigIntent);
    }

    /**
     * Hands the dialog out once and clears it, so a second call without a new error throws.
     */
    ActionDialog.MessageDialogBuilder takeDialog() {
        if (dialog == null) {
            throw new IllegalStateException("No dialog specified. Call #hasDialog() first to check it");
        }
        ActionDialog.MessageDialogBuilder oldDialog = dialog;
        dialog = null;
        return oldDialog;
    }

    /**
     * Select article group and reload items
     *
     * @param newGroup new group to select
     */
    void selectGroup(@NonNull ArticleGroupItem newGroup) {
        // Reloads only when the group really changes, but always notifies listeners, so a collapse
        // done by onGroupPicked is still shown.
        if (!Objects.equal(selectedGroup, newGroup)) {
            selectedGroup = newGroup;
            createLoadTask().execute();
        }
        notifyListeners();
    }

    /**
     * null and "" count as different queries, so either change starts a reload. Listeners hear
     * about it only through the load task's notifications.
     */
    void setSearchQuery(String newQuery) {
        if (!Objects.equal(this.searchQuery, newQuery)) {
            this.searchQuery = newQuery;
            createLoadTask().execute();
        }
    }

    @Override
    public ObservableModel snapshot() {
        // Returns this same instance, not a copy.
        return self();
    }

    //region Parcelable implementation

    public static final Parcelable.Creator<InventoryListState> CREATOR = new Parcelable.Creator<InventoryListState>() {
        public InventoryListState createFromParcel(Parcel in) {
            return new InventoryListState(in);
        }

        public InventoryListState[] newArray(int size) {
            return new InventoryListState[size];
        }
    };

    public InventoryListState self() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Booleans travel as
     * single bytes, with 1 meaning true.
     */
    private InventoryListState(Parcel in) {
        in.readTypedList(items, GoodsItem.CREATOR);
        in.readTypedList(groups, ArticleGroupItem.CREATOR);
        // May be null if no selection existed when written. getSelection creates one on demand.
        selection = in.readParcelable(SelectionSet.class.getClassLoader());
        selectionMode = in.readByte() == 1;
        selectionTitle = in.readString();
        loading = in.readByte() == 1;
        cloudSyncNeeded = in.readByte() == 1;
        panelExpanded = in.readByte() == 1;
        selectedGroup = in.readParcelable(ArticleGroupItem.class.getClassLoader());
        searchMode = in.readByte() == 1;
        searchQuery = in.readString();
        panelDragging = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
        dest.writeTypedList(groups);
        // The selection is written even when null, and the matching read then yields null.
        dest.writeParcelable(selection, flags);
        dest.writeByte((byte) (selectionMode ? 1 : 0));
        dest.writeString(selectionTitle);
        dest.writeByte((byte) (loading ? 1 : 0));
        dest.writeByte((byte) (cloudSyncNeeded ? 1 : 0));
        dest.writeByte((byte) (panelExpanded ? 1 : 0));
        dest.writeParcelable(selectedGroup, flags);
        dest.writeByte((byte) (searchMode ? 1 : 0));
        dest.writeString(searchQuery);
        dest.writeByte((byte) (panelDragging ? 1 : 0));
    }

    //endregion

    void refreshGroups() {
        // Reloads the groups, re-reads the items of groups that disappeared, and falls back to ALL
        // if the selected custom group is gone.
        new AsyncTask<Void, Void, List<ArticleGroupItem>>() {
            final InventoryGroupProvider groupStore = getGroupStore();

            @Override
            protected List<ArticleGroupItem> doInBackground(Void... voids) {
                return groupStore.getAll();
            }

            @Override
            protected void onPostExecute(List<ArticleGroupItem> items) {
                if (items != null) {
                    // The removed groups must be computed before the list is overwritten below,
                    // since they are the old groups missing from the new result.
                    final List<ArticleGroupItem> removedGroups = groupsNotIn(items);
                    if (!removedGroups.isEmpty()) {  // Refresh items for removed groups
                        refreshItemsForGroups(removedGroups);
                    }
                    groups.clear();
                    groups.addAll(items);
                    // Only a CUSTOM group can disappear here. Switching to ALL reloads the items,
                    // and that load notifies listeners.
                    if (selectedGroup.getGroupType() == ArticleGroupItem.GroupType.CUSTOM && !containsSelectedGroup()) {
                        selectedGroup = ArticleGroupItem.ALL;
                        createLoadTask().execute();
                    } else {
                        notifyListeners();
                    }
                }
            }

            private List<ArticleGroupItem> groupsNotIn(List<ArticleGroupItem> items) {
                List<ArticleGroupItem> groupsCopy = new ArrayList<>(groups);
                // removeAll matches groups by ArticleGroupItem.equals.
                groupsCopy.removeAll(items);
                return groupsCopy;
            }

            private boolean containsSelectedGroup() {
                for (ArticleGroupItem group : groups) {
                    // Groups are matched by id, so a group with changed fields but the same id
                    // still counts as present.
                    if (Objects.equal(selectedGroup.getId(), group.getId())) {
                        return true;
                    }
                }
                return false;
            }

        }.execute();
    }

    String getSearchQuery() {
        // Never returns null. A missing query is reported as "".
        return searchQuery == null ? "" : searchQuery;
    }
}
