/*
 * Each constant pairs a string resource with a SynchronizatorFactory for its kind of work. The
 * factory writes the type and payload into Intent extras, builds a synchronizator from such an
 * Intent, and rebuilds one from a stored SaveEventRecord by parsing its JSON with the shared GSON.
 * The public methods delegate to that factory. fromIntent reads the constant back from the type
 * extra, so the same constant that wrote an Intent then creates its synchronizator; queued records
 * instead go through createStoredSynchronizator.
 */
package com.telbelia.mpos.cloud.synchronizator;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.telbelia.cloud.merchantportal.AeviMerchantPortalManager;
import com.telbelia.cloud.merchantportal.Configuration;
import com.telbelia.cloud.merchantportal.Event;
import com.telbelia.mpos.cloud.CloudSynchronizationService;
import com.telbelia.mpos.cloud.GetImageData;
import com.telbelia.mpos.cloud.SyncRequest;
import com.telbelia.mpos.cloud.TransactionEventParcel;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.mpos.database.SavedEventProvider;

import securetrading.mpos.trust.R;

public enum SynchronizationObjectType {
    /**
     * Placeholder kind: both factory methods return consumers whose execute does nothing, and only
     * the type extra is written, with no payload. These consumers are not BaseSynchronizators, so
     * they create and touch no records.
     */
    SYNCHRONIZATION_OF_STORED_EVENTS(R.string.please_wait, new SynchronizatorFactory() {
        @Override
        public CloudSynchronizationService.ManagerConsumer createSynchronizator(Context context, SavedEventProvider owner, Intent intent)
                throws CloudException {
            // no-op synchronisator
            return new CloudSynchronizationService.ManagerConsumer() {
                @Override
                public void execute(AeviMerchantPortalManager manager) {
                }
            };
        }

        @Override
        public CloudSynchronizationService.ManagerConsumer createStoredSynchronizator(Context context, SavedEventProvider owner,
                SaveEventRecord stored) throws CloudException {
            // no-op synchronisator
            return new CloudSynchronizationService.ManagerConsumer() {
                @Override
                public void execute(AeviMerchantPortalManager manager) {
                }
            };
        }

        @Override
        public void writeExtras(Intent intent, Object object) {
            intent.putExtra(SynchronizationIntentExtras.EXTRA_TYPE, SYNCHRONIZATION_OF_STORED_EVENTS);
        }
    }),
    TRANSACTION(R.string.cloud_uploading_transaction, new SynchronizatorFactory() {
        // Reads the payload as a TransactionEventParcel, the Parcelable that writeExtras stored.
        private TransactionEventParcel readTransaction(Intent from) {
            return from.getParcelableExtra(SynchronizationIntentExtras.EXTRA_OBJECT);
        }

        @Override
        public CloudSynchronizationService.ManagerConsumer createSynchronizator(Context context, SavedEventProvider owner, Intent intent)
                throws CloudException {
            return new TransactionSynchronizator(context, owner, readTransaction(intent));
        }

        @Override
        public CloudSynchronizationService.ManagerConsumer createStoredSynchronizator(Context context, SavedEventProvider owner,
                SaveEventRecord stored) throws CloudException {
            // The stored JSON is the converted Event rather than the parcel, because
            // BaseSynchronizator serializes the process object; it is parsed back as Event.
            Event transaction = CloudSynchronizationService.ManagerConsumer.GSON.fromJson(stored.getJsonValue(), Event.class);
            return new TransactionSynchronizator(context, owner, transaction, stored);
        }

        @Override
        public void writeExtras(Intent intent, Object object) {
            intent.putExtra(SynchronizationIntentExtras.EXTRA_TYPE, TRANSACTION);
            // The cast throws ClassCastException if the object is not Parcelable; the String and
            // SyncRequest casts below behave the same way.
            intent.putExtra(SynchronizationIntentExtras.EXTRA_OBJECT, (Parcelable) object);
        }
    }),
    GET_CONFIGURATION(R.string.cloud_downloading_configuration, new SynchronizatorFactory() {
        @Override
        public CloudSynchronizationService.ManagerConsumer createSynchronizator(Context context, SavedEventProvider owner, Intent intent)
                throws CloudException {
            return new GetConfigurationSynchronizator(context, owner, intent.getStringExtra(SynchronizationIntentExtras.EXTRA_OBJECT));
        }

        @Override
        public CloudSynchronizationService.ManagerConsumer createStoredSynchronizator(Context context, SavedEventProvider owner,
                SaveEventRecord stored) throws CloudException {
            // The record holds the id as a JSON string literal, so parsing it as String yields the
            // bare id again.
            String request = CloudSynchronizationService.ManagerConsumer.GSON.fromJson(stored.getJsonValue(), String.class);
            return new GetConfigurationSynchronizator(context, owner, request, stored);
        }

        @Override
        public void writeExtras(Intent intent, Object object) {
            intent.putExtra(SynchronizationIntentExtras.EXTRA_TYPE, GET_CONFIGURATION);
            intent.putExtra(SynchronizationIntentExtras.EXTRA_OBJECT, (String) object);
        }
    }), SAVE_CONFIGURATION(R.string.cloud_saving_configuration, new SynchronizatorFactory() {
        private SyncRequest readRequest(Intent from) {
            return from.getParcelableExtra(SynchronizationIntentExtras.EXTRA_OBJECT);
        }

        @Override
        public CloudSynchronizationService.ManagerConsumer createSynchronizator(Context context, SavedEventProvider owner, Intent intent)
                throws CloudException {
            // The SyncRequest is converted to a Configuration inside the synchronizator's
            // constructor.
            return new SaveConfigurationSynchronizator(context, owner, readRequest(intent));
        }

        @Override
        public CloudSynchronizationService.ManagerConsumer createStoredSynchronizator(Context context, SavedEventProvider owner,
                SaveEventRecord stored) throws CloudException {
            // The stored JSON is the already converted Configuration, so no SyncRequest is needed
            // to resume.
            Configuration configuration = CloudSynchronizationService.ManagerConsumer.GSON.fromJson(stored.getJsonValue(), Configuration.class);
            return new SaveConfigurationSynchronizator(context, owner, configuration, stored);
        }

        @Override
        public void writeExtras(Intent intent, Object object) {
            intent.putExtra(SynchronizationIntentExtras.EXTRA_TYPE, SAVE_CONFIGURATION);
            intent.putExtra(SynchronizationIntentExtras.EXTRA_OBJECT, (SyncRequest) object);
        }
    }), GET_IMAGE(R.string.cloud_downloading_image, new SynchronizatorFactory() {
        @Override
        public CloudSynchronizationService.ManagerConsumer createSynchronizator(Context context, SavedEventProvider owner, Intent intent)
                throws CloudException {
            // The generic getParcelableExtra result is inferred as GetImageData from the
            // constructor parameter.
            return new ImageSynchronizator(context, owner, intent.getParcelableExtra(SynchronizationIntentExtras.EXTRA_OBJECT));
        }

        @Override
        public CloudSynchronizationService.ManagerConsumer createStoredSynchronizator(Context context, SavedEventProvider owner,
                SaveEventRecord stored) throws CloudException {
            // The constructor checks the image file again, so a stored request whose file now
            // exists throws instead of building a synchronizator.
            GetImageData request = CloudSynchronizationService.ManagerConsumer.GSON.fromJson(stored.getJsonValue(), GetImageData.class);
            return new ImageSynchronizator(context, owner, request, stored);
        }

        @Override
        public void writeExtras(Intent intent, Object object) {
            intent.putExtra(SynchronizationIntentExtras.EXTRA_TYPE, GET_IMAGE);
            intent.putExtra(SynchronizationIntentExtras.EXTRA_OBJECT, (GetImageData) object);
        }
    });

    /**
     * String resource id describing the work, exposed through getDescriptionsId.
     */
    private final int descriptionsId;
    /**
     * Per-constant strategy object; all behaviour beyond the description id lives here.
     */
    private final SynchronizatorFactory intents;

    SynchronizationObjectType(int descriptionsId, SynchronizatorFactory intents) {
        this.descriptionsId = descriptionsId;
        this.intents = intents;
    }

    public static SynchronizationObjectType fromIntent(Intent intent) {
        // This works because enums are Serializable and writeExtras stores the constant itself
        // under the type key.
        SynchronizationObjectType type = (SynchronizationObjectType) intent.getSerializableExtra(SynchronizationIntentExtras.EXTRA_TYPE);
        if (type == null) {
            // A missing type fails fast with a NullPointerException naming the Intent.
            throw new NullPointerException("Intent " + intent + " does not contain 'type' extra");
        }
        return type;
    }

    public int getDescriptionsId() {
        return descriptionsId;
    }

    public CloudSynchronizationService.ManagerConsumer createSynchronizator(Context context, SavedEventProvider owner, Intent intent)
            throws CloudException {
        return intents.createSynchronizator(context, owner, intent);
    }

    public CloudSynchronizationService.ManagerConsumer createStoredSynchronizator(Context context, SavedEventProvider owner,
            SaveEventRecord stored) throws CloudException {
        return intents.createStoredSynchronizator(context, owner, stored);
    }

    public void putIntentExtras(Intent intent, Object object) {
        intents.writeExtras(intent, object);
    }

    /**
     * Private, so only this enum's constants implement it; it adds the two creation paths to
     * IntentWriter.
     */
    private interface SynchronizatorFactory extends IntentWriter {
        CloudSynchronizationService.ManagerConsumer createSynchronizator(Context context, SavedEventProvider owner,
                Intent intent) throws CloudException;

        CloudSynchronizationService.ManagerConsumer createStoredSynchronizator(Context context, SavedEventProvider owner,
                SaveEventRecord stored) throws CloudException;
    }

    /**
     * Keys shared by the writers and readers above; both sides must use the same ones.
     */
    private static class SynchronizationIntentExtras {

        private static final String EXTRA_TYPE = "type";
        private static final String EXTRA_OBJECT = "object";
    }
}
