/*
 * Uploads a configuration to the cloud. From an Intent, the SyncRequest is converted once through
 * toConfiguration, and the resulting Configuration is what gets validated and serialized into the
 * record. From a stored record, the Configuration is used directly. execute marks the record
 * processed, then calls saveConfiguration with this object as callback. The base class deletes the
 * record on an EmptyResponse success and marks it unprocessed on failure.
 */
package com.telbelia.mpos.cloud.synchronizator;

import android.content.Context;

import com.telbelia.cloud.merchantportal.AeviMerchantPortalManager;
import com.telbelia.cloud.merchantportal.Configuration;
import com.telbelia.cloud.merchantportal.EmptyResponse;
import com.telbelia.mpos.cloud.SyncRequest;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.mpos.database.SavedEventProvider;

class SaveConfigurationSynchronizator extends BaseSynchronizator<SyncRequest, Configuration, EmptyResponse> {

    SaveConfigurationSynchronizator(Context context, SavedEventProvider owner, Configuration configuration, SaveEventRecord stored)
            throws CloudException {
        super(context, owner, configuration, stored);
    }

    SaveConfigurationSynchronizator(Context context, SavedEventProvider owner, SyncRequest request) throws CloudException {
        super(context, owner, request);
    }

    @Override
    protected Configuration convertInput(Context context, SyncRequest syncRequest) {
        // Called from the base constructor before this class's own fields exist, so it relies only
        // on its arguments.
        return syncRequest.toConfiguration(context);
    }

    @Override
    protected SynchronizationObjectType getSynchronizationType() {
        return SynchronizationObjectType.SAVE_CONFIGURATION;
    }

    @Override
    public void execute(AeviMerchantPortalManager manager) {
        super.execute(manager);
        manager.saveConfiguration(this, getProcessObject());
    }
}
