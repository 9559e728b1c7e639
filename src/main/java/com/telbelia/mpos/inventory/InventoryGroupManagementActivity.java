/*
 * Hosts the article-group list screen and keeps one ArticleGroupsState as its single source of
 * data. That state is created on first launch or read back from the saved bundle, and saved again
 * in onSaveInstanceState. The fragment reaches the model only through the GroupListView methods
 * here, which either delegate to it or open dialogs. The dialogs answer through handler messages
 * keyed by the integer codes they were built with. A result intent is set as soon as state is set
 * up and refreshed after each change, so one is in place whenever the activity finishes. EventBus
 * sync events ask the model to reload.
 */
package com.telbelia.mpos.inventory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.telbelia.mpos.app.GoogleAnalyticsScreen;
import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.eventbus.BaseBusEvent;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.PingEvent;
import com.telbelia.mpos.eventbus.ResetEvent;
import com.telbelia.mpos.model.inventory.ArticleGroupItem;
import com.telbelia.mpos.ui.activity.BaseActivity;
import com.telbelia.mpos.ui.dialog.ActionDialog;

import org.greenrobot.eventbus.Subscribe;

import java.util.List;

import securetrading.mpos.trust.R;

@GoogleAnalyticsScreen(GoogleAnalyticsScreen.Screen.INVENTORY_CATEGORY_LIST)
public class InventoryGroupManagementActivity extends BaseActivity implements GroupListView {

    /**
     * Parcelled under the "model" key, and onSetupState and onSaveInstanceState must use that same
     * key; every GroupListView call here delegates to it.
     */
    private ArticleGroupsState model;

    /**
     * Only the presence of the "pickupArticleGroupAction" key turns on pickup mode, so its value
     * does not matter there. openGroup does read it as an int, and gets 0 when the key is absent,
     * as with createIntent.
     */
    public static Intent createPickupIntent(Context context) {
        return new Intent(context, InventoryGroupManagementActivity.class)
                .putExtra("pickupArticleGroupAction", 1);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, InventoryGroupManagementActivity.class);
    }

    /**
     * A non-null state is returned as the fragment to use; only a null state makes a new
     * InventoryGroupManagementFragment.
     */
    @Override
    protected Object resolveFragment(Object state) {
        if (state == null) {
            return new InventoryGroupManagementFragment();
        }
        return state;
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        super.onSetupState(savedInstanceState);
        // A null bundle means a first launch, and that same test is the flag model.init receives.
        model = (savedInstanceState == null)
                ? new ArticleGroupsState()
                : savedInstanceState.getParcelable("model");
        boolean pickupMode = getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("pickupArticleGroupAction");
        model.init(savedInstanceState == null, this, pickupMode);
        // Setting the result here means that leaving before any change still returns the model's
        // initial code and intent.
        setResult(model.getResultCode(), model.getResultIntent());
    }

    @Override
    public void onHandlerMessage(Message message) {
        Object[] arguments;
        ArticleGroupItem articleGroupItem;
        boolean hasChanged;
        switch (message.what) {
            case 1:
                // a group was picked
                arguments = (Object[]) message.obj;
                // arguments[0] is the chosen group or null: a null item gives RESULT_CANCELED with
                // a null group extra, while any group gives RESULT_OK.
                articleGroupItem = (ArticleGroupItem) arguments[0];
                int resultCode;
                if (articleGroupItem == null) {
                    resultCode = RESULT_CANCELED;
                } else {
                    resultCode = RESULT_OK;
                }
                Intent pickResult = new Intent().putExtra("pickupArticleGroupAction", articleGroupItem);
                // articleGroupsHaveChanged is true exactly when the model's own result code is
                // RESULT_OK at the moment of the pick.
                hasChanged = model.getResultCode() == RESULT_OK;
                setResult(resultCode, pickResult.putExtra("articleGroupsHaveChanged", hasChanged));
                finish();
                break;
            // Closing the detail dialog counts as a change: the groups are marked changed and the
            // result refreshed, but the activity stays open.
            case 13:
                // the group detail dialog has finished
                finishWithResult();
                break;
            case 15:
                // deletion confirmed
                arguments = (Object[]) message.obj;
                // arguments[0] is the group attached to the positive button in removeGroup; it is
                // deleted before the result is refreshed.
                articleGroupItem = (ArticleGroupItem) arguments[0];
                model.deleteGroup(articleGroupItem);
                finishWithResult();
                break;
            default:
                super.onHandlerMessage(message);
        }
    }

    /**
     * Marks the groups changed and republishes the model's result code and intent; it does not
     * call finish.
     */
    private void finishWithResult() {
        model.markGroupsChanged();
        setResult(model.getResultCode(), model.getResultIntent());
    }

    @Override
    public void addListener(ModelListener<ArticleGroupsState> listener) {
        model.addListener(listener);
    }

    @Override
    public void openGroup(ArticleGroupItem articleGroupItem) {
        // With cloud enabled, a tap on a group does nothing, which matches the read-only board the
        // fragment builds in that mode.
        if (model.isCloudEnabled()) {
            return;
        }

        if (model.isPickupMode()) {
            // In pickup mode the int stored under the pickup key is passed on, which is 1 when the
            // intent came from createPickupIntent; the group is not opened for editing.
            this.deliverResult(getIntent().getIntExtra("pickupArticleGroupAction", 0), articleGroupItem);
        } else {
            // The editing item is recorded in the model before the dialog opens, and the dialog
            // reports back with code 13.
            model.setEditingItem(articleGroupItem);
            showDialog(ArticleGroupDetailDialogFragment.newInstance(articleGroupItem, 13));
        }
    }

    @Override
    public void validateGroupName(String name) {
        model.validateName(name);
    }

    @Override
    public void saveGroup(String name, String color) {
        model.saveGroup(name, color);
    }

    @Override
    public void reorderGroups(List<ArticleGroupItem> items, int oldPosition, int newPosition) {
        model.reorderGroups(items, oldPosition, newPosition);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);

        // These codes match the dialog callbacks. 1 is a pick, 13 the detail dialog, 15 and 14 the
        // Yes and No buttons of the delete prompt. 14 has no case in onHandlerMessage and goes to
        // the superclass.
        onMessage(getMessageHandler().obtainMessage(1));
        onMessage(getMessageHandler().obtainMessage(13));
        onMessage(getMessageHandler().obtainMessage(14));
        onMessage(getMessageHandler().obtainMessage(15));
        // Registration here is paired with unregister in onDestroy; because the ResetEvent
        // subscriber is sticky, EventBus delivers the last sticky ResetEvent, if one exists, at
        // registration.
        EventBusHelper.register(this);
    }

    @Override
    public void removeListener(ModelListener<ArticleGroupsState> listener) {
        model.removeListener(listener);
    }

    @Override
    public void removeGroup(ArticleGroupItem articleGroupItem) {
        // Only the positive button carries the group, so only a Yes sends it back as message 15
        // for deletion.
        ActionDialog.MessageDialogBuilder builder = new ActionDialog.MessageDialogBuilder();
        builder.setTitle(getString(R.string.confirmation))
                .setMessage(getString(R.string.prompt_message_delete_current_item))
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, 15)
                .setNegativeButton(android.R.string.no, 14)
                .setButtonParcelable(DialogInterface.BUTTON_POSITIVE, articleGroupItem);
        showDialog(builder.create());
    }

    /**
     * Each of the three subscribers, whichever event arrives, makes the same loadIfCloudEnabled
     * call on the model.
     */
    @Subscribe
    public void onCloudRecordSynchronized(BaseBusEvent event) {
        model.loadIfCloudEnabled();
    }

    @Subscribe
    public void onCloudSynchronizationFinished(PingEvent event) {
        model.loadIfCloudEnabled();
    }

    @Subscribe(sticky = true)
    public void onCloudSynchronizationStarted(ResetEvent event) {
        model.loadIfCloudEnabled();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("model", model);
    }

    @Override
    public void addNewGroup() {
        // Adding uses the same detail dialog and code 13 as editing, with a null item, after the
        // model is told an add has begun.
        model.beginAddingGroup();
        showDialog(ArticleGroupDetailDialogFragment.newInstance(null, 13));
    }
}
