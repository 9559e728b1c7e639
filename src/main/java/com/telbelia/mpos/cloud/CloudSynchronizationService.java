/*
 * Runs cloud synchronization jobs as an IntentService, one intent at a time on its worker thread.
 * Static factory methods build intents whose extras encode a SynchronizationObjectType and its
 * payload. onHandleIntent turns the intent into a synchronizator and runs it against the blocking
 * merchant-portal manager, then retries each unprocessed record saved in SavedEventProvider.
 * Progress goes out over the event bus: a sticky ResetEvent while working, a BaseBusEvent after
 * each stored record, and a PingEvent plus the service itself on destruction.
 */
package com.telbelia.mpos.cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telbelia.cloud.merchantportal.AeviMerchantPortalManager;
import com.telbelia.cloud.merchantportal.AeviMerchantPortalManagerBlocking;
import com.telbelia.cloud.merchantportal.MerchantPortal;
import com.telbelia.cloud.merchantportal.Payment;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.mpos.cloud.synchronizator.InterfaceTypeAdapter;
import com.telbelia.mpos.cloud.synchronizator.SaveEventRecord;
import com.telbelia.mpos.cloud.synchronizator.SynchronizationObjectType;
import com.telbelia.mpos.database.SavedEventProvider;
import com.telbelia.mpos.helpers.ServiceScheduler;
import com.telbelia.mpos.eventbus.BaseBusEvent;
import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.eventbus.PingEvent;
import com.telbelia.mpos.eventbus.ResetEvent;
import com.telbelia.sdk.mpos.util.Log2;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.List;

public class CloudSynchronizationService extends IntentService {

    private static final String TAG = Log2.shortTagOf(CloudSynchronizationService.class);

    private final AeviMerchantPortalManagerBlocking portalManager;
    private final SavedEventProvider recordStore;

    /**
     * Dependencies are built in the constructor from the application context, so a failure opening
     * the store or the portal manager throws here.
     */
    public CloudSynchronizationService() throws GeneralSecurityException, SQLException {
        super("CloudSynchronizationService");

        Context context = SmartPosApp.getContext();

        portalManager = MerchantPortal.getInstance().getFactoryBlocking();
        recordStore = new SavedEventProvider(context);

        if (CloudPreferences.isDebugBuild) {
            Log2.debug(TAG, "CloudSynchronizationService is being created");
        }
        // Posting the instance itself announces that the service now exists; onDestroy posts it
        // again.
        EventBusHelper.post(this);
    }

    public static Intent createStoredEventsIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), CloudSynchronizationService.class);
        // Stored-event sync needs no payload, so a plain Object fills the slot.
        SynchronizationObjectType.SYNCHRONIZATION_OF_STORED_EVENTS.putIntentExtras(intent, new Object());
        return intent;
    }

    public static Intent createSaveConfigurationIntent(Context context, SyncRequest request) {
        Intent intent = new Intent(context.getApplicationContext(), CloudSynchronizationService.class);
        SynchronizationObjectType.SAVE_CONFIGURATION.putIntentExtras(intent, request);
        return intent;
    }

    public static Intent createTransactionIntent(Context context, TransactionEventParcel record) {
        Intent intent = new Intent(context.getApplicationContext(), CloudSynchronizationService.class);
        SynchronizationObjectType.TRANSACTION.putIntentExtras(intent, record);
        return intent;
    }

    public static Intent createGetConfigurationIntent(Context context, String configId) {
        Intent intent = new Intent(context.getApplicationContext(), CloudSynchronizationService.class);
        SynchronizationObjectType.GET_CONFIGURATION.putIntentExtras(intent, configId);
        return intent;
    }

    public static Intent createGetImageIntent(Context context, String imageId, File outputFile) {
        Intent intent = new Intent(context.getApplicationContext(), CloudSynchronizationService.class);
        SynchronizationObjectType.GET_IMAGE.putIntentExtras(intent, new GetImageData(imageId, outputFile));
        return intent;
    }

    private void synchronize(Intent intent) {
        try {
            // The type stored in the intent extras picks the synchronizator, which receives the
            // app context, the record store and the intent to read its payload from.
            SynchronizationObjectType.fromIntent(intent).createSynchronizator(getApplicationContext(), recordStore, intent).execute(portalManager);
        } catch (CloudException e) {
            // A CloudException drops only this object; stored records are still processed
            // afterwards.
            Log2.error(TAG, e.getMessage() + ". Synchronizing this object is skipped");
        }
    }

    private void synchronizeRecord(SaveEventRecord record) {
        try {
            record.getType().createStoredSynchronizator(getApplicationContext(), recordStore, record).execute(portalManager);
        } catch (CloudException e) {
            // A record whose synchronization throws is removed, so it is not retried on later
            // runs.
            Log2.error(TAG, e.getMessage() + ". Deleting " + record + " from the DB");
            recordStore.remove(record);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the sticky start event means a screen that registers later will not think a
        // sync is still running.
        EventBusHelper.unregisterSticky(new ResetEvent());
        // PingEvent marks the end of the run for the summary screen.
        EventBusHelper.post(new PingEvent());
        EventBusHelper.post(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CloudPreferences.isDebugBuild) {
            Log2.debug(TAG, "CloudSynchronizationService#onHandleIntent: '" + intent);
        }

        // Sticky, so a summary screen that registers mid-run still receives it and shows progress.
        EventBusHelper.postSticky(new ResetEvent());

        // Network state is captured before the intent's own object is synchronized, and that
        // object is attempted whatever the connectivity.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        synchronize(intent);

        List<SaveEventRecord> records = recordStore.getUnprocessed();
        // With nothing stored, the run ends after the intent's own object.
        if (records.size() > 0) {
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting()) {
                Log2.info(TAG, "The device is offline now (ActiveNetworkInfo: " + activeNetworkInfo
                          + "). Scheduling synchronisation after it becomes online");
                // When offline, stored records are left in place and a sync is scheduled for when
                // the device reconnects.
                ServiceScheduler.getInstance().scheduleCloudSyncOnConnect(getApplicationContext());
                return;
            } else if (CloudPreferences.isDebugBuild) {
                Log2.debug(TAG, "CloudSynchronizationService#onHandleIntent: found saved records: " + records);
            }
            for (SaveEventRecord record : records) {
                synchronizeRecord(record);
                // Posted after each record so the summary screen reloads its list step by step.
                EventBusHelper.post(new BaseBusEvent());
            }
        }
    }

    /**
     * Callback that is handed the portal manager; the service hands it the blocking one.
     */
    public interface ManagerConsumer {

        /**
         * As an interface field this is implicitly public static final and shared; the adapter
         * lets Gson handle the Payment interface type.
         */
        Gson GSON = new GsonBuilder().registerTypeAdapter(Payment.class, new InterfaceTypeAdapter()).create();

        /**
         * Implementations make their portal calls through the given manager.
         */
        void execute(AeviMerchantPortalManager merchantPortalManager);
    }
}
