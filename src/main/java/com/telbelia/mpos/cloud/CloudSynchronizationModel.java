/*
 * Holds the summary screen's state: whether a sync is running, the loaded saved-event records and
 * a pending error dialog, and notifies listeners on each change. Records are read from
 * SavedEventProvider on an AsyncTask and swapped in on the main thread. The state survives
 * recreation as a Parcelable, but the context and the database are not parceled. So init must be
 * called after both creation and restore, and only a first init loads records.
 */
package com.telbelia.mpos.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.telbelia.mpos.app.ObservableModel;
import com.telbelia.mpos.cloud.synchronizator.SaveEventRecord;
import com.telbelia.mpos.database.SavedEventProvider;
import com.telbelia.mpos.errors.ErrorDialogs;
import com.telbelia.mpos.ui.dialog.ActionDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class CloudSynchronizationModel extends ObservableModel {

    /**
     * Filled only by the load task; callers get a read-only view of it.
     */
    private final List<SaveEventRecord> events = new ArrayList<>();
    private boolean syncing;
    private ActionDialog.MessageDialogBuilder dialog;

    private Context context;
    private SavedEventProvider database;

    CloudSynchronizationModel() {}

    /**
     * Reads fields in the same order that writeToParcel writes them: the sync flag byte, the typed
     * record list, then the dialog.
     */
    private CloudSynchronizationModel(Parcel in) {
        syncing = in.readByte() != 0;
        in.readTypedList(events, SaveEventRecord.CREATOR);
        dialog = in.readParcelable(ActionDialog.MessageDialogBuilder.class.getClassLoader());
    }

    private AsyncTask<Void, Void, List<SaveEventRecord>> createLoadTask() throws SQLException {
        return new AsyncTask<Void, Void, List<SaveEventRecord>>() {

            // Initialized when the task object is built, on the calling thread, so a SQLException
            // from opening the provider surfaces from createLoadTask rather than from the
            // background thread.
            final SavedEventProvider provider = getDatabase();

            @Override
            protected void onPostExecute(List<SaveEventRecord> records) {
                onLoaded(records);
            }

            @Override
            protected List<SaveEventRecord> doInBackground(Void... voids) {
                return provider.getAll();
            }

            // Runs on the main thread through onPostExecute and replaces the whole list rather
            // than merging into it.
            protected void onLoaded(List<SaveEventRecord> data) {
                events.clear();
                events.addAll(data);

                notifyListeners();
            }
        };
    }

    private SavedEventProvider getDatabase() throws SQLException {
        if (database == null) {
            // Opened on first use with the context from init, so init must run before any load.
            database = new SavedEventProvider(context);
        }
        return database;
    }

    private void loadEvents() {
        try {
            createLoadTask().execute();
        } catch (SQLException e) {
            // A failed open leaves the events unchanged and stores an error dialog for the view to
            // take.
            dialog = ErrorDialogs.createErrorDialog(context);
        }
    }

    public CloudSynchronizationModel self() {
        return this;
    }

    void init(boolean isFirstInit, Context context) {
        this.context = context;

        // A restored model already carries its records from the parcel, so only the first init
        // loads them.
        if (!isFirstInit) {
            return;
        }

        loadEvents();
    }

    @Override
    public ObservableModel snapshot() {
        // Returns this same instance, not a copy.
        return self();
    }

    void markSyncStarted() {
        // Repeated start notices, such as a redelivered sticky event, notify only once.
        if (!syncing) {
            syncing = true;

            notifyListeners();
        }
    }

    void markSyncFinished() {
        // Ignored unless a sync was marked as started; otherwise it clears the flag, notifies,
        // then reloads the records the sync may have removed.
        if (syncing) {
            syncing = false;
            notifyListeners();

            loadEvents();
        }
    }

    void onRecordSynchronized() {
        loadEvents();
    }

    boolean isSyncing() {
        return syncing;
    }

    boolean hasDialog() {
        return dialog != null;
    }

    ActionDialog.MessageDialogBuilder takeDialog() {
        // The dialog is handed out once; clearing it here stops the next listener update from
        // showing it again.
        if (dialog == null) {
            throw new IllegalStateException("No dialog specified. Call #hasDialog() first to check it");
        }
        ActionDialog.MessageDialogBuilder dialog = this.dialog;
        this.dialog = null;
        return dialog;
    }

    List<SaveEventRecord> getEvents() {
        // This is a view over the live list, so it reflects later loads.
        return Collections.unmodifiableList(events);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (syncing ? 1 : 0));
        dest.writeTypedList(events);
        dest.writeParcelable(dialog, flags);
    }

    public static final Parcelable.Creator<CloudSynchronizationModel> CREATOR = new Parcelable.Creator<CloudSynchronizationModel>() {
        @Override
        public CloudSynchronizationModel createFromParcel(Parcel in) {
            return new CloudSynchronizationModel(in);
        }

        @Override
        public CloudSynchronizationModel[] newArray(int size) {
            return new CloudSynchronizationModel[size];
        }
    };
}
