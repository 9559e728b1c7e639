/*
 * Downloads a configuration by its id string and stores it locally. The id passes unchanged
 * through convertInput and mapInput, so the process object and the serialized record hold the same
 * string. execute marks the record processed through the base class and then asks the manager for
 * the configuration, with this object as callback. A successful response deletes the record and
 * hands the configuration to ConfigurationSynchronizer, while the base failure callbacks mark the
 * record unprocessed.
 */
package com.telbelia.mpos.cloud.synchronizator;

import android.content.Context;

import com.telbelia.cloud.merchantportal.AeviMerchantPortalManager;
import com.telbelia.cloud.merchantportal.Configuration;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.SyncDialogHelper;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.mpos.cloud.model2.ConfigurationSynchronizer;
import com.telbelia.mpos.database.SavedEventProvider;
import com.telbelia.mpos.eventbus.EnabledState;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

class GetConfigurationSynchronizator extends BaseSynchronizator<String, String, Configuration> {

    /**
     * Assigned in each constructor only after super returns, so it is still null while the base
     * constructor runs convertInput and validate.
     */
    private final ConfigurationSynchronizer configurationStore;

    GetConfigurationSynchronizator(Context context, SavedEventProvider owner, String configurationId) throws CloudException {
        super(context, owner, configurationId);

        configurationStore = new ConfigurationSynchronizer(context);
    }

    GetConfigurationSynchronizator(Context context, SavedEventProvider owner, String configurationId, SaveEventRecord stored)
            throws CloudException {
        super(context, owner, configurationId, stored);

        configurationStore = new ConfigurationSynchronizer(context);
    }

    @Override
    protected SynchronizationObjectType getSynchronizationType() {
        return SynchronizationObjectType.GET_CONFIGURATION;
    }

    @Override
    protected String convertInput(Context context, String configurationId) {
        return mapInput(context, configurationId);
    }

    /**
     * Identity mapping; a subclass can override it to change how the id becomes the process
     * object.
     */
    protected String mapInput(Context context, String configurationId) {
        return configurationId;
    }

    @Override
    public void execute(AeviMerchantPortalManager manager) {
        // Marks the stored record processed before the request goes out; the base failure
        // callbacks set it back to unprocessed.
        super.execute(manager);
        manager.getConfiguration(this, getProcessObject());
    }

    public void handleConfiguration(Configuration configuration) {
        // Deletes the stored record first, so the record is removed even when configuration is
        // null and nothing gets stored.
        super.onSuccessfulResponse(configuration);
        Log2.info("GetConfigurationSynchronizator", "Got ConfigurationResponse, lets process it. " + configuration);
        if (configuration != null) {
            // Local configuration is wiped before synchronize writes the new one, so no stale
            // entries remain.
            configurationStore.clear();
            boolean somethingUpdated = configurationStore.synchronize(configuration);
            // The success dialog appears only when something changed and the profile's
            // defaultExceptionHandler flag is false.
            if (somethingUpdated && !SmartPosApp.getProfile().defaultExceptionHandler) {
                SyncDialogHelper.sendDialogBroadcast(getContext(), getContext().getString(R.string.cloud_synchronisation_success),
                        getContext().getString(R.string.cloud_configuration_downloaded, configuration.getName()));
            }
            // Posted for every non-null configuration, carrying whether anything was updated.
            EventBusHelper.post(new EnabledState(somethingUpdated));
        }
    }

    @Override
    public void onSuccessfulResponse(Configuration response) {
        // Delegates to handleConfiguration, which calls the base success handler itself.
        handleConfiguration(response);
    }
}
