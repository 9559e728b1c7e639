/*
 * Hosts the synchronization summary fragment and owns its CloudSynchronizationModel, creating it
 * on first launch or restoring it from saved state. Service events arriving on the event bus are
 * mapped onto model calls. The fragment reaches the model's listeners and the sync trigger through
 * the CloudSummaryView methods.
 */
package com.telbelia.mpos.cloud;

import android.os.Bundle;

import com.telbelia.mpos.app.ModelListener;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.BaseBusEvent;
import com.telbelia.mpos.eventbus.PingEvent;
import com.telbelia.mpos.eventbus.ResetEvent;
import com.telbelia.mpos.ui.activity.BaseActivity;

import org.greenrobot.eventbus.Subscribe;

public class CloudSynchronizationSummaryActivity extends BaseActivity implements CloudSummaryView {

    private CloudSynchronizationModel model;

    @Override
    protected Object resolveFragment(Object fragment) {
        // Reuses a fragment the base activity already has, otherwise creates a new one.
        return fragment != null ? fragment : new CloudSynchronizationSummaryFragment();
    }

    @Override
    public void startSynchronization() {
        // Does nothing unless the cloud is marked as synchronized and is enabled in the profile.
        if (CloudPreferences.getInstance().isCloudSynchronized()) {
            startService(CloudSynchronizationService.createStoredEventsIntent(this));
        }
    }

    @Override
    protected void onSetupState(Bundle savedInstanceState) {
        super.onSetupState(savedInstanceState);

        if (savedInstanceState == null) {
            model = new CloudSynchronizationModel();
        } else {
            model = savedInstanceState.getParcelable("model");
            // Saved state always holds the model under the key written in onSaveInstanceState, so
            // a missing model fails fast.
            if (model == null) {
                throw new NullPointerException("model is null in savedInstanceState " + savedInstanceState);
            }
        }

        // A first launch loads records; a restore only rebinds the context.
        model.init(savedInstanceState == null, this);
    }

    @Override
    public void addListener(ModelListener<CloudSynchronizationModel> listener) {
        model.addListener(listener);
    }

    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);

        // Bus registration here pairs with unregistration in onDestroy.
        EventBusHelper.register(this);
    }

    @Override
    public void removeListener(ModelListener<CloudSynchronizationModel> listener) {
        model.removeListener(listener);
    }

    @Subscribe
    public void onCloudRecordSynchronized(BaseBusEvent event) {
        model.onRecordSynchronized();
    }

    @Subscribe
    public void onCloudSynchronizationFinished(PingEvent event) {
        model.markSyncFinished();
    }

    /**
     * Sticky delivery reports a sync that is already under way at registration time.
     */
    @Subscribe(sticky = true)
    public void onCloudSynchronizationStarted(ResetEvent event) {
        model.markSyncStarted();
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
}
