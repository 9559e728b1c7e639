/*
 * Hosts the inventory list screen. It owns an InventoryListState model, restored from or saved to
 * the instance-state bundle under the key "model", and turns ItemListView calls from the fragment
 * and action-mode callbacks into calls on that model. Item editing and group management run as
 * activities whose results return through onActivityResult. Delete, import and export run as
 * fragments that report back with numeric handler messages, which onHandlerMessage dispatches.
 * Cloud sync progress arrives as event-bus events, registered for in onRestoreState and
 * unregistered in onDestroy. Every callback here dereferences the model, so onSetupState must run
 * before any of them.
 */
package com.telbelia.mpos.inventory;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.eventbus.BaseBusEvent;
import com.telbelia.mpos.eventbus.DialogProvider;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.PingEvent;
import com.telbelia.mpos.eventbus.ResetEvent;
import com.telbelia.mpos.model.inventory.ArticleBuilder;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.model.inventory.GoodsItem;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.MessageDialog;
import com.telbelia.mpos.util.ShareUtils;
import com.telbelia.mpos.wizard.WizardActivity;
import com.telbelia.mpos.wizard.WizardCloudConfigFragment;
import com.telbelia.sdk.mpos.util.Log2;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;

import securetrading.mpos.trust.R;

/**
 * Activity to show a list of inventory items, and allow users to add/edit items, and also manage groups
 */
@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.INVENTORY_LIST)
public class NewInventoryActivity extends BaseActivity implements ActionMode.Callback, ItemListView {

    /**
     * Screen state shared with the fragments through listeners. It is null until onSetupState
     * assigns it, either freshly created or unparcelled from the saved bundle.
     */
    private InventoryListState model;

    /**
     * Returns the fragment the framework restored after recreation when there is one, and creates
     * a NewInventoryFragment only otherwise.
     */
    @Override
    protected Object resolveFragment(Object restoredFragment) {
        return restoredFragment != null ? restoredFragment : new NewInventoryFragment();
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        super.onSetupState(savedInstanceState);

        // A null bundle means a fresh start. Otherwise onSaveInstanceState must have stored the
        // model under the same "model" key, and its absence is treated as a fatal state error
        // rather than silently starting empty.
        boolean firstTimeIn = savedInstanceState == null;
        String modelName = "model";
        if (firstTimeIn) {
            model = new InventoryListState();
        } else {
            model = savedInstanceState.getParcelable(modelName);
            if (model == null) {
                throw new IllegalStateException("No model saved in instance state " + savedInstanceState);
            }
        }

        // The image cache comes from a holder fragment that is looked up or added on the support
        // fragment manager. It is handed to the model with the first-time flag and this activity
        // as the view.
        ImageCache imageCache = CacheHolderFragment.getOrAdd(getSupportFragmentManager()).imageCache;
        model.initialize(firstTimeIn, this, imageCache);

        // A restored model may already be in selection mode, so the action mode is started again.
        // onCreateActionMode then stores the new mode back into the model.
        if (model.isSelectionMode()) {
            startSupportActionMode(this);
        }
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);

        // These are the same message codes that onHandlerMessage handles and that are passed to the
        // dialog fragments. Any new code must be added in all three places.
        onMessage(getMessageHandler().obtainMessage(65537));
        onMessage(getMessageHandler().obtainMessage(65538));
        onMessage(getMessageHandler().obtainMessage(65539));
        onMessage(getMessageHandler().obtainMessage(65540));
        onMessage(getMessageHandler().obtainMessage(65541));
        onMessage(getMessageHandler().obtainMessage(65542));
        // Pairs with the unregister call in onDestroy.
        EventBusHelper.register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key that onSetupState reads back. putParcelable requires
        // InventoryListState to be Parcelable.
        outState.putParcelable("model", model);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without data is replaced by an empty Intent, so the extra lookups below get
        // their defaults (null uid, false flags) instead of failing on null.
        if (data == null) {
            data = new Intent();
        }
        switch (requestCode) {
            // Request 1 is the item editor started by startItemEditor. A successful edit refreshes
            // that one item by uid. The group-change flag is checked whatever the result code, so
            // groups created in an editor that was then cancelled still refresh the list.
            case 1: {
                if (resultCode == RESULT_OK) {
                    String editedItemUid = data.getStringExtra("editedItemUid");
                    model.refreshItem(editedItemUid);
                }

                if (!data.getBooleanExtra("inventoryGroupsChangedDuringItemEdit", false)) {
                    break;
                }
                model.refreshGroups();
                break;
            }
            // Request 2 is group management, started from openGroupManagement.
            case 2: {
                if (data.getBooleanExtra("articleGroupsHaveChanged", false)) {
                    model.refreshGroups();
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded group panel, then ends selection mode, and leaves the
        // screen only when neither applies. Finishing the action mode leads to
        // onDestroyActionMode, which exits selection mode in the model.
        if (model.isPanelExpanded()) {
            model.collapsePanel();
        } else if (model.hasActionMode()) {
            model.getActionMode().finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onHandlerMessage(Message msg) {
        String errorMessage;

        // Each message carries its payload as the first element of an Object[] in msg.obj.
        // Successful branches return early, so only a null payload reaches the warning log at the
        // end.
        switch (msg.what) {
            case 65537: {
                // 65537 is the code showDiscardDialog gives DeleteItemsFragment. The returned
                // items are removed from the model directly, without a full reload.
                Collection deletedItems = (Collection) ((Object[]) msg.obj)[0];
                if (deletedItems != null) {
                    model.removeItems(deletedItems);
                    return;
                } else {
                    errorMessage = "ON_SELECTED_ITEMS_DELETED_ACTION with null deletedItems";
                }
                break;
            }
            // 65539 is the code given to ImportInventoryFragment. The model reloads to pick up the
            // imported data, then execution continues into the 65538 case to show the provider's
            // dialog.
            case 65539: {
                model.reload();
                // falls through to show the resulting dialog
            }
            case 65538: {
                DialogProvider dialogProvider = (DialogProvider) ((Object[]) msg.obj)[0];
                // The dialog is created with code 65540, which this method handles below by
                // sharing a file URI.
                getFragmentHelper().showDialog(dialogProvider.createDialog(this, 65540));
                return;
            }
            case 65540: {
                Uri uri = (Uri) ((Object[]) msg.obj)[0];
                // The shared URI goes out with a subject and text built from string resources.
                // When ShareUtils.share returns false, a short toast reports that no email client
                // was found.
                ShareUtils.ShareIntentBuilder builder = new ShareUtils.ShareIntentBuilder()
                        .setSubject(getString(R.string.inventory_export_title))
                        .setText(getString(R.string.attached_file_contains_inventory, getString(R.string.app_name)))
                        .setStream(uri);
                if (!ShareUtils.share(this, getString(R.string.action_send_export_title), builder)) {
                    Toast.makeText(this, getString(R.string.error_no_email_client_found), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 65542: {
                // The list arrives from the InventoryLoadFragment that exportInventory starts with
                // 65542. It opens ExportInventoryItemsFragment, which reports back with 65538.
                ArrayList articleItem = (ArrayList) ((Object[]) msg.obj)[0];
                if (articleItem != null) {
                    addFragment(ExportInventoryItemsFragment.newInstance(articleItem, 65538));
                    return;
                } else {
                    errorMessage = "ON_EXPORT_INVENTORY_ITEMS_ACTION with null articleItem";
                }
                break;
            }
            case 65541: {
                // The list arrives from the InventoryLoadFragment that importInventory starts with
                // 65541. ImportInventoryFragment also gets the model's current groups and reports
                // back with 65539.
                ArrayList articleItem = (ArrayList) ((Object[]) msg.obj)[0];
                if (articleItem != null) {
                    addFragment(ImportInventoryFragment.newInstance(articleItem, model.getArticleGroups(), 65539));
                    return;
                } else {
                    errorMessage = "ON_IMPORT_INVENTORY_ITEMS_ACTION with null articleItem";
                }
                break;
            }
            default: {
                super.onHandlerMessage(msg);
                return;
            }
        }
        // Reached only when a payload was null; errorMessage names the action that lacked it.
        Log2.warn(BaseActivity.class.getSimpleName(), errorMessage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(this);
    }

    @Override
    public void addListener(ModelListener<InventoryListState> listener) {
        model.addListener(listener);
    }

    @Override
    public void removeListener(ModelListener<InventoryListState> listener) {
        model.removeListener(listener);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The mode is kept in the model so onBackPressed can finish it through getActionMode.
        model.setActionMode(mode);
        mode.getMenuInflater().inflate(R.menu.goods_list_discard, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed. The call serves only to
        // resync the model's selection.
        model.refreshSelection();
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs both when the user closes the mode and when onBackPressed finishes it, so the model
        // leaves selection mode in either case.
        model.exitSelectionMode();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.action_discard_goods_item) {
            return false;
        }
        showDiscardDialog();
        return true;
    }

    @Override
    public void onArticleGroupSelected(ArticleGroupItem group) {
        model.selectGroup(group);
    }

    @Override
    public void onArticleGroupChecked(ArticleGroupItem group, boolean isChecked) {
        // Unchecking a group is ignored; only a check is forwarded.
        if (isChecked) {
            model.onGroupPicked(group);
        }
    }

    @Override
    public void setSearchQuery(String query) {
        model.setSearchQuery(query);
    }

    @Override
    public void toggleSelectionMode() {
        model.toggleSelectionMode();

        // Only a switch into selection mode starts an action mode here.
        if (model.isSelectionMode()) {
            startSupportActionMode(this);
        }
    }

    public void showDiscardDialog() {
        // The current selection goes out with code 65537, which onHandlerMessage handles by
        // removing the deleted items from the model.
        addFragment(DeleteItemsFragment.newInstanceForItems(model.getSelection().getSelectedItems(), false, 65537));
    }

    @Override
    public void openGroupManagement() {
        startActivityForResult(InventoryGroupManagementActivity.createIntent(this), 2);
        GoogleAnalyticsScreen.Screen.INVENTORY_CATEGORY_LIST.sendScreen(this);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        model.updatePanelExpanded(slideOffset);
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        model.onPanelStateChanged(newState);

        // Beyond recording the new state, a panel that settles collapsed or hidden is also
        // collapsed in the model, so a drag to close is reflected there too.
        if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED || newState == SlidingUpPanelLayout.PanelState.HIDDEN) {
            model.collapsePanel();
        }
    }

    @Override
    public boolean setItemSelected(GoodsItem item, boolean isSelected) {
        // In selection mode the tap updates the selection and returns the opposite of the
        // requested state, e.g. isSelected true returns false. Outside selection mode it opens the
        // editor for that item and returns false.
        if (model.isSelectionMode()) {
            model.setItemSelected(item, isSelected);
            return !isSelected;
        } else {
            startItemEditor(ArticleBuilder.fromGoodsItem(item), false);
        }
        return false;
    }

    @Override
    public void addNewItem() {
        ArticleBuilder builder = ArticleBuilder.builder();
        // Guava's null-safe equality: a new item is pre-assigned to the selected group only when
        // that group is of CUSTOM type.
        if (com.google.common.base.Objects.equal(model.getSelectedGroup().getGroupType(), ArticleGroupItem.GroupType.CUSTOM)) {
            builder.setGroup(model.getSelectedGroup());
        }

        startItemEditor(builder, true);
    }

    @Override
    public void importInventory() {
        // The loaded items come back to onHandlerMessage under 65541, which opens the import
        // fragment.
        addFragment(InventoryLoadFragment.newInstance(65541));
    }

    @Override
    public void exportInventory() {
        // The loaded items come back to onHandlerMessage under 65542, which opens the export
        // fragment.
        addFragment(InventoryLoadFragment.newInstance(65542));
    }

    @Override
    public void fetchCloudConfiguration() {
        Intent intent = WizardActivity.createIntent(this, WizardCloudConfigFragment.class);
        intent.putExtra("switchToFetchConfiguration", 111);
        startActivity(intent);
    }

    @Override
    public void expandPanel() {
        model.expandPanel();
    }

    @Override
    public void enterSearchMode() {
        model.setSearchMode(true);
    }

    @Override
    public void exitSearchMode() {
        model.setSearchMode(false);
    }

    @Override
    public void syncWithCloud() {
        // The wait dialog stays up until onCloudSynchronizationFinished dismisses it when a
        // PingEvent arrives.
        getFragmentHelper().showDialog(MessageDialog.create(null, getString(R.string.please_wait)));
        model.startCloudSync();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the panel is being dragged, new touch-down events are consumed here so no other
        // view starts a gesture mid-drag.
        if (model.isPanelDragging() && event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Sticky subscription: a ResetEvent posted before registration is still delivered once this
     * activity registers.
     */
    @Subscribe(sticky = true)
    public void onCloudSynchronizationStarted(ResetEvent event) {
        model.checkCloudIfEnabled();
    }

    @Subscribe
    public void onCloudRecordSynchronized(BaseBusEvent event) {
        model.checkCloudIfEnabled();
    }

    @Subscribe
    public void onCloudSynchronizationFinished(PingEvent event) {
        // Removes the wait dialog shown by syncWithCloud before re-reading the cloud state.
        getFragmentHelper().dismissDialog();
        model.checkCloudIfEnabled();
    }

    private void startItemEditor(ArticleBuilder articleBuilder, boolean creatingNewItem) {
        Intent intent = NewInventoryItemActivity.createIntent(this, articleBuilder, creatingNewItem);
        // Request code 1 routes the editor's result to the first case in onActivityResult.
        startActivityForResult(intent, 1);
    }
}
