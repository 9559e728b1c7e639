/*
 * Listens on the bus for three kinds of request events, register, void and status. Each is run as
 * a DirectApiAsyncTask on one static executor shared by every instance of the service. The service
 * is started rather than bound, since onBind returns null. It receives events only between
 * onCreate, which registers it on the bus, and onDestroy, which unregisters it. When building the
 * task throws McmRequestParseException, the request's own response parser is given null and the
 * resulting response is posted. That way a subscriber waiting for a reply still gets one.
 */
package com.telbelia.sdk.mpos.service;

import static com.telbelia.sdk.mpos.util.Log2.debug;
import static com.telbelia.sdk.mpos.util.Log2.error;
import static com.telbelia.sdk.mpos.util.Log2.tagOf;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.bus.event.mcmobile.McmRequestParseException;
import com.telbelia.sdk.mpos.bus.event.mcmobile.McmResponse;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionRegisterRequest;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionStatusRequest;
import com.telbelia.sdk.mpos.bus.event.mcmobile.TransactionVoidRequest;
import com.telbelia.sdk.mpos.task.DirectApiAsyncTask;
import com.telbelia.sdk.mpos.task.SerialExecutor;

import java.util.concurrent.Executor;

import org.greenrobot.eventbus.Subscribe;

public class XPayMasterpassTransactionService extends Service {

    private static final String logTag = tagOf(XPayMasterpassTransactionService.class);

    /**
     * Static, so tasks sent from a recreated service instance go to the same executor as those
     * still pending from an earlier instance.
     */
    private static final Executor executor = new SerialExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without this registration none of the @Subscribe handlers below receive events.
        BusProvider.getBus().register(this);
        debug(logTag, "onCreate - registering this service (" + System.identityHashCode(this) + ") to the message bus");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getBus().unregister(this);
        debug(logTag, "onDestroy - unregistering this service (" + System.identityHashCode(this) + ") from the message bus");
    }

    @Subscribe
    public void onMcmTransactionRegisterRequest(TransactionRegisterRequest transactionRegisterRequest) {
        debug(logTag, "onMcmTransactionRegisterRequest: " + transactionRegisterRequest);
        try {
            // Passing the shared executor sends all three request kinds through the same executor
            // rather than a per-call one.
            new DirectApiAsyncTask(getApplicationContext(), transactionRegisterRequest).executeOnExecutor(executor);
        } catch (McmRequestParseException e) {
            // parse(null) builds the response from no server data. Posting it lets the sender of
            // the request receive an answer instead of waiting for one that never comes.
            McmResponse response = transactionRegisterRequest.getResponseParser().parse(null);
            error(logTag, "Unable to prepare request (" + transactionRegisterRequest + ") for sending to the server. Going to send event " + response, e);
            BusProvider.getBus().post(response);
        }
    }

    @Subscribe
    public void onMcmTransactionReverseRequest(TransactionVoidRequest transactionVoidRequest) {
        debug(logTag, "onMcmTransactionReverseRequest: " + transactionVoidRequest);
        try {
            // Void requests follow the same path and failure handling as register requests.
            new DirectApiAsyncTask(getApplicationContext(), transactionVoidRequest).executeOnExecutor(executor);
        } catch (McmRequestParseException e) {
            McmResponse response = transactionVoidRequest.getResponseParser().parse(null);
            error(logTag, "Unable to prepare request (" + transactionVoidRequest + ") for sending to the server. Going to send event " + response, e);
            BusProvider.getBus().post(response);
        }
    }

    @Subscribe
    public void onMcmTransactionStatusRequest(TransactionStatusRequest transactionStatusRequest) {
        debug(logTag, "onMcmTransactionStatusRequest: " + transactionStatusRequest);
        try {
            new DirectApiAsyncTask(getApplicationContext(), transactionStatusRequest).executeOnExecutor(executor);
        } catch (McmRequestParseException e) {
            McmResponse response = transactionStatusRequest.getResponseParser().parse(null);
            error(logTag, "Unable to prepare request (" + transactionStatusRequest + ") for sending to the server. Going to send event " + response, e);
            BusProvider.getBus().post(response);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        debug(logTag, "onStartCommand, returning START_STICKY");
        // After the system kills and recreates the service, onCreate runs again and registers the
        // new instance on the bus.
        return START_STICKY;
    }

}
