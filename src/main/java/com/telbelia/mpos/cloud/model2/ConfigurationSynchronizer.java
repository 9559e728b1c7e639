/*
 * Applies a cloud configuration to local storage in three steps: merchant and receipt data, then
 * VAT rates, then inventory items. Each step writes through its own synchronizer. If any step
 * throws a CloudException, clear wipes all cloud-derived local data, a dialog broadcast tells the
 * user, and false is returned. The synchronized flag in CloudPreferences is set only after all
 * three steps succeed.
 */
package com.telbelia.mpos.cloud.model2;

import android.content.Context;

import com.telbelia.cloud.merchantportal.Configuration;
import com.telbelia.cloud.merchantportal.MerchantConfiguration;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.SyncDialogHelper;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.sdk.mpos.util.Log2;

import securetrading.mpos.trust.R;

public class ConfigurationSynchronizer {

    public ConfigurationSynchronizer(Context context) {
        this.context = context;
        merchantSynchronizer = new MerchantSynchronizer(context);
        inventorySynchronizer = new InventorySynchronizer(context);
        vatSynchronizer = new VatSynchronizer(context);
    }

    public void clear() {
        merchantSynchronizer.clear();
        inventorySynchronizer.clear();
        vatSynchronizer.clear();
    }

    public boolean synchronize(Configuration configuration) {
        try {
            merchantSynchronizer.synchronize(new MerchantInfo(configuration.getMerchantConfiguration(), configuration.getBranchId()));
            // VAT rates are stored before inventory, so item conversion, which looks up rates by
            // value, finds these entries with their codes instead of creating bare ones.
            vatSynchronizer.synchronize(configuration);
            inventorySynchronizer.synchronize(configuration.getInventory());
            CloudPreferences.getInstance().setCloudSynchronized(true);
            return true;
        } catch (CloudException e) {
            Log2.error(tag, "Some error occurs during cloud configuration synchronization: " + e.getMessage(), e);

            // clear resets all three steps, including data written by steps that finished before
            // the failure.
            clear();

            SyncDialogHelper
                    .sendDialogBroadcast(context, context.getString(R.string.cloud_synchronisation_failed),
                                         context.getString(R.string.cloud_importing_configuration_failed, configuration.getName()));
            return false;
        }
    }

    /**
     * Pairs the merchant configuration with the branch id, which the outer Configuration holds, so
     * MerchantSynchronizer receives both in one argument.
     */
    static class MerchantInfo {

        private MerchantInfo(MerchantConfiguration merchantConfiguration, String branchId) {
            this.merchantConfiguration = merchantConfiguration;
            this.branchId = branchId;
        }

        MerchantConfiguration getMerchantConfiguration() {
            return merchantConfiguration;
        }

        String getBranchId() {
            return branchId;
        }

        private final MerchantConfiguration merchantConfiguration;

        private final String branchId;
    }

    private final Context context;

    private final MerchantSynchronizer merchantSynchronizer;

    private final InventorySynchronizer inventorySynchronizer;

    private final VatSynchronizer vatSynchronizer;

    private static final String tag = Log2.shortTagOf(ConfigurationSynchronizer.class);

}
