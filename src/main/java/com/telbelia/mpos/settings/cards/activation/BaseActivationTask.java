package com.telbelia.mpos.settings.cards.activation;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;

import com.telbelia.mpos.eventbus.EventBusHelper;
import com.telbelia.mpos.settings.cards.activation.DeviceActivator.ActivationView;

/**
 * Implement this and set dialog.button and dialog.message to current state of task
 * via {@link BaseActivationTask#publishProgress(Object...)}
 */
abstract class BaseActivationTask extends AsyncTask implements ActivationTask {

    // device to activate
    protected final BluetoothDevice device;
    protected final Context context;
    // set by the subclass when the task finished successfully
    protected boolean approved;
    protected final ActivationDialogs dialogs;
    protected final ActivationView view;

    protected BaseActivationTask(Context context, BluetoothDevice device, ActivationDialogs dialogs, ActivationView view) {
        this.context = context;
        this.device = device;
        this.dialogs = dialogs;
        this.view = view;
    }

    protected String getMessage(int messageResourceId, Object... messageResourceParams) {
        return context.getString(messageResourceId, messageResourceParams);
    }

    @Override
    public void start() {
        // AsyncTask allows execute only once per instance, so a retried task needs a new instance.
        // execute must be called on the main thread.
        execute(new Void[0]);
    }

    @Override
    public void abort() {
        // do nothing
    }

    @Override
    public boolean isSuccessful() {
        return false;
    }

    @Override
    public boolean isBluetoothRestartable() {
        return false;
    }

    protected void onResultReady(ActivationSuccess result) {
        // do nothing by default
    }

    @Override
    protected void onPostExecute(Object nothing) {
        onTaskFinished((Void) nothing);
    }

    /**
     * Posts exactly one event per run: an ActivationSuccess filled by onResultReady when approved,
     * otherwise the ActivationError from getError().
     */
    protected void onTaskFinished(Void nothing) {
        Object result;

        if (approved) {
            result = new ActivationSuccess(this);
            onResultReady((ActivationSuccess) result);
        } else {
            result = getError();
        }

        EventBusHelper.post(result);
    }

    @Override
    protected void onProgressUpdate(Object[] nothing) {
        // publishProgress() on the raw task passes an Object[], never a Void[]: no values are read
        onProgress();
    }

    /**
     * Calls to publishProgress arrive here on the main thread, where the view shows the dialog
     * as edited in the background.
     */
    protected void onProgress(Void... nothing) {
        view.showPendingDialog();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
