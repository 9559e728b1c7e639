package com.telbelia.mpos.cloud.synchronizator;

import android.content.Context;

import com.telbelia.cloud.merchantportal.AeviMerchantPortalManager;
import com.telbelia.cloud.merchantportal.AeviResponse;
import com.telbelia.cloud.merchantportal.OnAeviResponseCallback;
import com.telbelia.cloud.merchantportal.ResponseHeader;
import com.telbelia.mpos.cloud.CloudPreferences;
import com.telbelia.mpos.cloud.CloudSynchronizationService;
import com.telbelia.mpos.cloud.exception.CloudException;
import com.telbelia.mpos.database.SavedEventProvider;
import com.telbelia.sdk.mpos.util.Log2;

import java.util.List;

/**
 * Lifecycle of a record: the constructor finds or creates it, execute marks it processed, a
 * successful response deletes it, and a failure marks it unprocessed again for retry.
 */
abstract class BaseSynchronizator<INPUT_OBJECT, TO_PROCESS_OBJECT, RESPONSE extends AeviResponse>
        implements OnAeviResponseCallback<RESPONSE>, CloudSynchronizationService.ManagerConsumer {

    private final Context context;
    private final String logTag;
    private final SavedEventProvider owner;
    private final TO_PROCESS_OBJECT processObject;
    private final SaveEventRecord saveEventRecord;

    /**
     * Use this constructor when synchronisation is started from Intent extras.
     * The input object is converted into {@link #processObject}, which is then stored in a {@link SaveEventRecord}
     * unless such a record exists already.
     *
     * @param context context of the synchronisation
     * @param owner_  Event provider the {@link SaveEventRecord} is stored in
     * @param object  Input object from Intent extras
     * @throws CloudException if {@link #validate(android.content.Context, Object)} fails
     */
    BaseSynchronizator(Context context, SavedEventProvider owner_, INPUT_OBJECT object) throws CloudException {
        this.context = context;
        // Called from the constructor before subclass fields are assigned, so an override may use
        // only its arguments.
        this.processObject = convertInput(context, object);
        // Validation comes before the record lookup, so a rejected object leaves no record behind.
        validate(context, processObject);

        this.logTag = Log2.shortTagOf(getClass());
        this.owner = owner_;
        if (CloudPreferences.isDebugBuild) {
            Log2.debug(logTag, "Synchronisator created an object to save: " + processObject);
        }
        // getSynchronizationType is also called during construction and must not depend on
        // subclass fields.
        this.saveEventRecord = findOrCreateRecord(getSynchronizationType(), serializeProcessObject());
        if (CloudPreferences.isDebugBuild) {
            Log2.debug(logTag, "Synchronisator created new saveEventRecord: " + saveEventRecord);
        }
    }

    /**
     * Use this constructor when synchronisation is started from {@link SaveEventRecord} in DB.
     *
     * @param context         context of the synchronisation
     * @param owner_          Event provider where {@link #saveEventRecord} is stored
     * @param processObject   Object to process, read from {@link #saveEventRecord}
     * @param saveEventRecord The stored record being synchronised
     * @throws CloudException if {@link #validate(android.content.Context, Object)} fails
     */
    BaseSynchronizator(Context context, SavedEventProvider owner_, TO_PROCESS_OBJECT processObject, SaveEventRecord saveEventRecord)
            throws CloudException {
        // Runs before any field is set; getContext() still returns null here, so overrides must
        // use the context parameter.
        validate(context, processObject);

        this.logTag = Log2.shortTagOf(getClass());
        this.context = context;
        this.owner = owner_;
        this.processObject = processObject;
        this.saveEventRecord = saveEventRecord;

        if (CloudPreferences.isDebugBuild) {
            Log2.debug(logTag, "Synchronisator for stored record: " + this.processObject + " to save created.");
        }
    }

    private SaveEventRecord findOrCreateRecord(SynchronizationObjectType type, String jsonInput) {
        // Reuses the first matching record so the same object is never queued twice, in line with
        // the unique type and JSON pair.
        List<SaveEventRecord> foundRecords = owner.findByTypeAndData(type, jsonInput);
        if (!foundRecords.isEmpty()) {
            return foundRecords.get(0);
        } else {
            SaveEventRecord newRecord = new SaveEventRecord(type, jsonInput);
            owner.insert(newRecord);
            return newRecord;
        }
    }

    // serialises the object to process to JSON
    private String serializeProcessObject() {
        return GSON.toJson(processObject);
    }

    /**
     * The record is kept and flagged unprocessed so it can be picked up again.
     */
    private void releaseRecord() {
        saveEventRecord.markUnprocessed(owner);
    }

    protected abstract SynchronizationObjectType getSynchronizationType();

    protected abstract TO_PROCESS_OBJECT convertInput(Context context, INPUT_OBJECT object);

    @Override
    public void execute(AeviMerchantPortalManager manager) {
        // Subclasses call this before sending their request, so the record is flagged processed
        // while the request is in flight.
        saveEventRecord.markProcessed(owner);
    }

    protected Context getContext() {
        return context;
    }

    protected void validate(Context context, TO_PROCESS_OBJECT object) throws CloudException {
    }

    TO_PROCESS_OBJECT getProcessObject() {
        return processObject;
    }

    @Override
    public void onFailedResponse(ResponseHeader responseHeader) {
        Log2.error(logTag, "onFailedResponse " + responseHeader + " of synchronisation of " + processObject);
        releaseRecord();
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log2.error(logTag, "onFailure of synchronisation of " + processObject, throwable);
        releaseRecord();
    }

    @Override
    public void onSuccessfulResponse(RESPONSE AeviResponse) {
        Log2.verbose(logTag, "onSuccessfulResponse of synchronisation of " + processObject);
        // Success is the only path that deletes the record.
        saveEventRecord.removeFrom(owner);
    }
}
