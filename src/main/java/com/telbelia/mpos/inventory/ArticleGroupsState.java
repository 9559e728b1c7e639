/*
 * Holds the state of a screen that lists, adds, edits, deletes and reorders article groups, and is
 * Parcelable so it can be rebuilt from a saved Parcel. init must run first because it supplies the
 * Context that the lazily built providers and string lookups use; it may start a cloud sync check
 * that leads to a database load, or load the groups directly. Database work runs in AsyncTasks,
 * while the list and flags change in the main-thread callbacks before or after it, followed by
 * notifyListeners. The list can end with the shared GroupListView.addGroupItem entry, which is
 * kept last, left out of order numbering and parcelled only as a flag.
 */
package com.telbelia.mpos.inventory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.telbelia.mpos.app.ObservableModel;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.SyncStateChecker;
import com.telbelia.mpos.database.InventoryGroupProvider;
import com.telbelia.mpos.database.InventoryItemProvider;
import com.telbelia.mpos.errors.ErrorDialogs;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.ui.dialog.ActionDialog;
import com.telbelia.mpos.util.StringUtils;
import com.telbelia.sdk.mpos.util.Log2;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import securetrading.mpos.trust.R;

class ArticleGroupsState extends ObservableModel<ArticleGroupsState> {

    private static final String TAG = Log2.shortTagOf(ArticleGroupsState.class);

    /**
     * Sentinels compared by identity: editingItem holds one of these or a real group. The parcel
     * encodes them as codes 1 and 2.
     */
    private static final ArticleGroupItem NO_EDITING_IN_PROGRESS = new ArticleGroupItem();
    private static final ArticleGroupItem NEW_ITEM_IN_PROGRESS = new ArticleGroupItem();

    /**
     * Groups in display order, optionally followed by the [Add new] item; exposed only through the
     * read-only view from getGroups.
     */
    private final List<ArticleGroupItem> groups = new ArrayList<>();
    /**
     * Null until init, so every provider or string lookup depends on init having been called.
     */
    private Context                      context;

    private boolean pickupMode;
    private boolean loading;
    private boolean syncFailed;
    private boolean nameValid;

    private ArticleGroupItem editingItem = NO_EDITING_IN_PROGRESS;

    private String                             errorMessage;
    /**
     * Pending error dialog, handed out once through hasDialog and takeDialog.
     */
    private ActionDialog.MessageDialogBuilder  dialog;
    /**
     * Stays RESULT_CANCELED with an empty Intent until markGroupsChanged is called.
     */
    private int                                resultCode   = Activity.RESULT_CANCELED;
    private Intent                             resultIntent = new Intent();
    private InventoryGroupProvider groupDao;
    private InventoryItemProvider  articleDao;

    ArticleGroupsState() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so both must change together.
     * Re-adding the static addGroupItem instance, rather than a parcelled copy, keeps the identity
     * check in reorderGroups working.
     */
    private ArticleGroupsState(Parcel in) {
        int restoreAddItem = in.readInt();
        in.readTypedList(this.groups, ArticleGroupItem.CREATOR);
        if (restoreAddItem == 1) {
            this.groups.add(GroupListView.addGroupItem);
        }
        this.pickupMode = in.readByte() != 0;
        this.loading = in.readByte() != 0;
        this.syncFailed = in.readByte() != 0;
        this.nameValid = in.readByte() != 0;
        // Code 1 means no editing, 2 means a new group, and 0 is followed by the parcelled item.
        // That restored item is a separate object; saveGroup resolves it against groups with
        // indexOf before using it.
        switch (in.readInt()) {
            case 1:
                this.editingItem = NO_EDITING_IN_PROGRESS;
                break;
            case 2:
                this.editingItem = NEW_ITEM_IN_PROGRESS;
                break;
            default:
                this.editingItem = in.readParcelable(ArticleGroupItem.class.getClassLoader());
        }
        this.errorMessage = in.readString();
        //noinspection unchecked
        this.dialog = in.readParcelable(ActionDialog.MessageDialogBuilder.class.getClassLoader());

        this.resultCode = in.readInt();
        this.resultIntent = in.readParcelable(Intent.class.getClassLoader());
    }

    /**
     * Created on first use with the current context, which must already be set by init.
     */
    private InventoryGroupProvider getGroupDao() {
        if (this.groupDao == null) {
            this.groupDao = new InventoryGroupProvider(context);
        }
        return this.groupDao;
    }

    private InventoryItemProvider getArticleDao() {
        if (this.articleDao == null) {
            this.articleDao = new InventoryItemProvider(context);
        }
        return this.articleDao;
    }

    public ArticleGroupsState self() {
        return this;
    }

    /**
     * The group leaves the in-memory list at once on the main thread. Listeners are told only
     * after the background step has called clearGroup on the article provider with the group id
     * and then deleted the group row.
     */
    void deleteGroup(final ArticleGroupItem group) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                groups.remove(group);
            }

            @Override
            protected Void doInBackground(Void... params) {
                getArticleDao().clearGroup(group.getId());
                getGroupDao().delete(group);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                notifyListeners();
            }
        }.execute();
    }

    /**
     * Validation has two phases. nameValid is first dropped to false synchronously, notifying only
     * if it was true, so listeners see the name as invalid while the duplicate check runs. A blank
     * or whitespace-only name sets the required-field message without touching the database.
     */
    void validateName(String name) {
        if (nameValid) {
            nameValid = false;
            notifyListeners();
        }

        final String trimmed = name.trim();
        if (StringUtils.isEmpty(trimmed)) {
            String error = context.getString(R.string.required_field);
            if (!TextUtils.equals(error, errorMessage)) {
                errorMessage = error;
                notifyListeners();
            }
            return;
        }

        // Check if a category with such name already exists
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // beginAddingGroup or setEditingItem must be called before validateName; otherwise
                // the background step throws.
                if (editingItem == NO_EDITING_IN_PROGRESS) {
                    throw new IllegalStateException("itemToEdit == NO_EDITING_IN_PROGRESS");
                } else if (editingItem == NEW_ITEM_IN_PROGRESS) {
                    // User wants to add new category that does not exist yet
                    ArticleGroupItem item = getGroupDao().getByName(trimmed);
                    if (item != null) {
                        return context.getString(R.string.category_already_exists);
                    }
                } else {
                    // Else editing is in progress
                    final String oldTrimmed = editingItem.getText().trim();
                    // Example: when editing "Drinks", typing " Drinks " trims to the same text, so
                    // no lookup is made and the name is valid. Typing "Food" when a group named
                    // "Food" exists returns category_already_exists.
                    if (!oldTrimmed.equals(trimmed)) {
                        // Name was changed: check new name for duplicates
                        ArticleGroupItem item = getGroupDao().getByName(trimmed);
                        if (item != null) {
                            return context.getString(R.string.category_already_exists);
                        }
                    }
                    // Else it's OK: the trimmed name is unchanged
                }

                return null;
            }

            @Override
            protected void onPostExecute(String error) {
                // Listeners are notified at most once, even when validity and the message both
                // change.
                boolean notify = false;
                boolean valid = error == null;
                if (valid != nameValid) {
                    nameValid = valid;
                    notify = true;
                }
                if (!TextUtils.equals(error, errorMessage)) {
                    errorMessage = error;
                    notify = true;
                }
                if (notify) {
                    notifyListeners();
                }
            }
        }.execute();
    }

    /**
     * Both arguments must be non-empty, which is checked before any task starts. They are stored
     * as given, without trimming.
     */
    void saveGroup(final String categoryName, final String selectedColor) {
        if (StringUtils.isEmpty(categoryName) || StringUtils.isEmpty(selectedColor)) {
            throw new IllegalArgumentException("categoryName '" + categoryName + "' or selectedColor '"
                                               + selectedColor + "' is null or empty");
        }

        new AsyncTask<Void, Void, String>() {
            final AtomicReference<ArticleGroupItem> result = new AtomicReference<>(null);

            @Override
            protected void onPreExecute() {
                // Swaps editingItem for the instance held in groups that indexOf matches, so the
                // edit lands on the object the list shows.
                if (editingItem != NEW_ITEM_IN_PROGRESS) {
                    final int idx = groups.indexOf(editingItem);
                    editingItem = groups.get(idx);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                if (editingItem == NO_EDITING_IN_PROGRESS) {
                    throw new IllegalStateException("itemToEdit == NO_EDITING_IN_PROGRESS");
                }

                final ArticleGroupItem result;
                if (editingItem == NEW_ITEM_IN_PROGRESS) {
                    result = new ArticleGroupItem();
                    result.setText(categoryName);
                    result.setColor(selectedColor);
                    // A new group goes after every existing one: if the highest stored order is 4,
                    // it gets 5.
                    result.setOrder(getGroupDao().getMaxOrder() + 1);

                    // Any count other than one created row is reported as error_occurred, and
                    // result stays null.
                    int numCreated = getGroupDao().create(result);
                    if (numCreated != 1) {
                        return ArticleGroupsState.this.context.getString(R.string.error_occurred);
                    }
                } else {
                    // Editing category; check if name has changed, if no then do not update it
                    boolean updateNeeded = false;
                    String oldName = editingItem.getText();
                    String oldColor = editingItem.getColor();
                    // Compares untrimmed values. The row is written only when the name or the
                    // color actually differs.
                    if (!categoryName.equals(oldName)) {
                        editingItem.setText(categoryName);
                        updateNeeded = true;
                    }
                    // Similar for selected color
                    if (!editingItem.getColor().equals(selectedColor)) {
                        editingItem.setColor(selectedColor);
                        updateNeeded = true;
                    }

                    if (updateNeeded) {
                        Dao.CreateOrUpdateStatus status = getGroupDao().createOrUpdate(editingItem);
                        // On failure the item's old name and color are put back, so the in-memory
                        // object matches the database again.
                        if (status.getNumLinesChanged() != 1) {
                            editingItem.setText(oldName);
                            editingItem.setColor(oldColor);
                            return ArticleGroupsState.this.context.getString(R.string.error_occurred);
                        }
                    }

                    result = editingItem;
                }

                // The local result shadows this field, so this.result is needed to hand the item
                // to onPostExecute.
                this.result.set(result);

                return null;
            }

            @Override
            protected void onPostExecute(String error) {
                if (error == null) {
                    final ArticleGroupItem item = result.get();
                    // A new item is inserted just before the last element, the spot the [Add new]
                    // item occupies; an edited item already in the list is not added again.
                    if (item != null && !groups.contains(item)) {
                        groups.add(groups.size() - 1, item);
                    }
                    // Editing ends only on success. On error, editingItem is kept so the same
                    // group can be saved again, and the message is shown.
                    editingItem = NO_EDITING_IN_PROGRESS;
                } else {
                    errorMessage = error;
                }
                notifyListeners();
            }
        }.execute();
    }

    /**
     * newGrouping is the list as it looks after a drag, and from and to are the drag positions. A
     * to of -1 or the last index means the drop landed on or past the [Add new] slot.
     */
    void reorderGroups(List<ArticleGroupItem> newGrouping, int from, int to) {
        Log2.verbose(TAG, "onItemDragEnded from row " + from + " to row " + to);
        groups.clear();
        groups.addAll(newGrouping);

        // Keep the [Add new] button in the last position
        int idx = groups.size() - 1;
        // Example: [A,B,C,D,+] with A dragged to index 4 becomes [B,C,D,+,A]. idx is 4, to becomes
        // 3, and the + at index 3 moves to the end, giving [B,C,D,A,+].
        if (to == -1 || to == idx) {
            // swap back...
            to = idx - 1;
            if (groups.get(idx) != GroupListView.addGroupItem) {
                ArticleGroupItem item = groups.remove(to);  // ...from the second last position to the end
                groups.add(idx, item);
                notifyListeners();
            }
        }

        // With to corrected, a drag that ends where it started writes nothing to the database.
        if (from != to) {
            // The task works on a copy of the list
            final List<ArticleGroupItem> copy = new ArrayList<>(groups);
            new AsyncTask<Void, Void, Void>() {
                // Example: with [B,C,D,A,+], the groups get FAVORITE_ORDER, +1, +2 and +3 in that
                // sequence. Only items whose stored order differs are updated in the database.
                int order = ArticleGroupItem.FAVORITE_ORDER;
                @Override
                protected Void doInBackground(Void... params) {
                    // Assign consecutive order values to the groups, skipping the last item
                    final int last = copy.size() - 1;
                    for (int i = 0; i < last; i++) {
                        ArticleGroupItem item = copy.get(i);
                        int newOrderValue = order++;
                        if (item.getOrder() != newOrderValue) {
                            item.setOrder(newOrderValue);
                            getGroupDao().update(item);
                        }
                    }

                    Log2.verbose(TAG, "Current groups list: " + copy);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    notifyListeners();
                }
            }.execute();
        }
    }

    /**
     * When initStartupData is false, nothing is loaded and the current groups are kept. Otherwise
     * the CloudPreferences flag decides between a sync check and a direct load.
     */
    void init(boolean initStartupData, Context ctx, boolean pickupMode) {
        this.context = ctx;
        this.pickupMode = pickupMode;

        if (initStartupData) {
            if (CloudPreferences.getInstance().isCloudSynchronized()) {
                runCloudSync(true);
            } else {
                createLoadGroupsTask().execute();
            }
        }
    }

    /**
     * An SQLException while creating the task becomes a pending error dialog instead of
     * propagating, and nothing runs.
     */
    private void runCloudSync(boolean initalSync) {
        try {
            createCloudSyncTask(initalSync).execute();
        } catch (SQLException e) {
            dialog = ErrorDialogs.createErrorDialog(context);
        }
    }

    /**
     * The SyncStateChecker field is built when this anonymous task is created, which is why
     * building the task can throw SQLException.
     */
    private AsyncTask<Void, Void, Boolean> createCloudSyncTask(final boolean initialSync) throws SQLException {
        return new AsyncTask<Void, Void, Boolean>() {
            final SyncStateChecker checker = new SyncStateChecker(context);

            @Override
            protected void onPreExecute() {
                if (!loading) {
                    loading = true;
                    notifyListeners();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return checker.isConfigurationSynced();
            }

            @Override
            protected void onPostExecute(Boolean synced) {
                // Groups are reloaded only after a successful check that is either the initial one
                // or follows a failed one. Example: a later check that succeeds after an earlier
                // success only clears loading and notifies.
                boolean wasSyncFailed = syncFailed;
                boolean isSyncFailed = !synced;
                if (wasSyncFailed != isSyncFailed) {
                    syncFailed = isSyncFailed;
                }
                loading = false;
                notifyListeners();

                // If sync succeeds, then load from database
                if (!isSyncFailed && (initialSync || wasSyncFailed)) {
                    createLoadGroupsTask().execute();
                }
            }
        };
    }

    /**
     * onPostExecute replaces the whole list, so local changes made while the task runs are lost.
     */
    private AsyncTask<Void, Void, List<ArticleGroupItem>> createLoadGroupsTask() {
        return new AsyncTask<Void, Void, List<ArticleGroupItem>>() {
            @Override
            protected void onPreExecute() {
                if (!loading) {
                    loading = true;
                    notifyListeners();
                }
            }

            @Override
            protected List<ArticleGroupItem> doInBackground(Void... params) {
                return getGroupDao().getAllOrdered();
            }

            @Override
            protected void onPostExecute(List<ArticleGroupItem> loadedGroups) {
                groups.clear();
                if (loadedGroups != null) {
                    groups.addAll(loadedGroups);
                }
                // Reads the cloud flag at completion time; with cloud sync on, no [Add new] item
                // is appended.
                if (!isCloudEnabled()) {
                    // Append [Add new] button item
                    groups.add(GroupListView.addGroupItem);
                }
                if (loading) {
                    loading = false;
                }
                // And notify listeners, anyway
                notifyListeners();
            }
        };
    }

    /**
     * Accepts any real group; saveGroup later maps it to the matching instance in groups.
     */
    void setEditingItem(ArticleGroupItem editingItem) {
        this.editingItem = editingItem;
    }

    @Override
    public ArticleGroupsState snapshot() {
        return self();
    }

    /**
     * A live read-only view, so it reflects later changes to the list.
     */
    List<ArticleGroupItem> getGroups() {
        return Collections.unmodifiableList(groups);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    boolean isPickupMode() {
        return pickupMode;
    }

    boolean isCloudEnabled() {
        return CloudPreferences.getInstance().isCloudSynchronized();
    }

    boolean isLoading() {
        return loading;
    }

    String getErrorMessage() {
        return errorMessage;
    }

    boolean isNameValid() {
        return nameValid;
    }

    void beginAddingGroup() {
        editingItem = NEW_ITEM_IN_PROGRESS;
    }

    boolean isIdle() {
        return editingItem == NO_EDITING_IN_PROGRESS;
    }

    boolean isSyncFailed() {
        return syncFailed;
    }

    /**
     * Checks the feature_cloud resource flag rather than CloudPreferences, and runs a non-initial
     * check, so groups reload only if the previous check failed.
     */
    void loadIfCloudEnabled() {
        if (context.getResources().getBoolean(R.bool.feature_cloud)) {
            runCloudSync(false);
        }
    }

    boolean hasDialog() {
        return dialog != null;
    }

    /**
     * One-shot: the dialog is cleared when taken so it appears once, and calling this without one
     * throws.
     */
    ActionDialog.MessageDialogBuilder takeDialog() {
        ActionDialog.MessageDialogBuilder d = this.dialog;
        if (d == null) {
            throw new IllegalStateException("Dialog is null. Check first with #hasDialog()");
        }
        this.dialog = null;
        return d;
    }

    public int getResultCode() {
        return resultCode;
    }

    Intent getResultIntent() {
        return resultIntent;
    }

    /**
     * No method in this class calls this; saving, deleting and reordering leave the result
     * unchanged unless a caller marks it.
     */
    void markGroupsChanged() {
        resultCode = Activity.RESULT_OK;
        resultIntent = new Intent().putExtra("articleGroupsHaveChanged", true);
    }

    /**
     * Must write fields in the same order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        List<ArticleGroupItem> outItems = new ArrayList<>(this.groups);
        // The [Add new] item is dropped from the copy before writing, and only this flag records
        // whether it was present.
        if (outItems.remove(GroupListView.addGroupItem)) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
        }
        // The [Add new] item itself is not written, only a flag telling whether to restore it

        out.writeTypedList(outItems);
        out.writeByte((byte) (this.pickupMode ? 0x01 : 0x00));
        out.writeByte((byte) (this.loading ? 0x01 : 0x00));
        out.writeByte((byte) (this.syncFailed ? 0x01 : 0x00));
        out.writeByte((byte) (this.nameValid ? 0x01 : 0x00));
        if (this.editingItem == NO_EDITING_IN_PROGRESS) {
            out.writeInt(1);
        } else if (this.editingItem == NEW_ITEM_IN_PROGRESS) {
            out.writeInt(2);
        } else {
            out.writeInt(0);
            out.writeParcelable(this.editingItem, flags);
        }
        out.writeString(this.errorMessage);
        out.writeParcelable(this.dialog, flags);

        out.writeInt(this.resultCode);
        out.writeParcelable(this.resultIntent, flags);
    }

    /**
     * Used by Android to rebuild the state from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<ArticleGroupsState> CREATOR = new Parcelable.Creator<ArticleGroupsState>() {
        @Override
        public ArticleGroupsState createFromParcel(Parcel source) {
            return new ArticleGroupsState(source);
        }

        @Override
        public ArticleGroupsState[] newArray(int size) {
            return new ArticleGroupsState[size];
        }
    };
}
