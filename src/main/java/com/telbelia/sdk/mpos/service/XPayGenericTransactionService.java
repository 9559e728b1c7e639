/*
 * Runs a connection loop on a daemon thread that is started by resetConnection. In each cycle it
 * reads the saved terminal from the preferences, opens an SPP socket, and wraps the socket's
 * streams in an ArpWriter and an ArpReader. It then blocks in readMessages, which hands each frame
 * to onMessage. When the connection ends, the loop closes everything, reports the disconnect,
 * waits a second and tries again until running is cleared. Callers send through write and pull
 * received frames with pollMessage. The message queue is guarded by its own lock, and the flags
 * are atomic because several threads use them.
 */
package com.telbelia.sdk.mpos.service;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;
import static com.telbelia.sdk.mpos.util.CommonUtils.closeQuietly;
import static com.telbelia.sdk.mpos.util.Log2.debug;
import static com.telbelia.sdk.mpos.util.Log2.shortTagOf;
import static com.telbelia.sdk.mpos.util.Log2.warn;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.telbelia.sdk.mpos.XPayExternalDevice;
import com.telbelia.sdk.mpos.XPayExternalDeviceStatus;
import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.exception.SendArpTimeoutException;
import com.telbelia.sdk.mpos.helper.ConnectivityNotificationHelper;
import com.telbelia.sdk.mpos.model.ReceivedMessage;
import com.telbelia.sdk.mpos.task.MessageListener;
import com.telbelia.sdk.mpos.util.CommonUtils;
import com.telbelia.sdk.mpos.util.TerminalThreadTimer;
import com.telbelia.sdk.mpos.util.arp.ArpReader;
import com.telbelia.sdk.mpos.util.arp.ArpWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bound service that keeps one Bluetooth (RFCOMM, SPP) connection to the terminal activated
 * through saveDevice. Received frames are queued for the adapters and announced to the
 * registered observers; connection changes are posted as TerminalStateChanged.
 */
public class XPayGenericTransactionService extends Service implements MessageListener, Runnable {

    private static final String logTag = shortTagOf(XPayGenericTransactionService.class);

    /** Serial Port Profile. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * This id is shared by the foreground notification started in onCreate and by the status
     * notifications shown in setConnected.
     */
    private static final int NOTIFICATION_ID = 100001;

    /**
     * These three keys describe the activated terminal: saveDevice writes them, forgetDevice
     * removes them, and run reads them again on every cycle.
     */
    private static final String hashPrefKey = XPayGenericTransactionService.class.getPackage().getName() + ".preference_device_bt_hash";
    private static final String addressPrefKey = XPayGenericTransactionService.class.getPackage().getName() + ".preference_device_bt_address";
    private static final String typePrefKey = XPayGenericTransactionService.class.getPackage().getName() + ".preference_device_bt_type";

    private final IBinder binder = new LocalBinder();
    private final SdkStateChanged sdkState = new SdkStateChanged();
    /**
     * Records per-cycle timing marks in run and dumps them at the end of each cycle.
     */
    private final TerminalThreadTimer timer = new TerminalThreadTimer();
    /**
     * A FIFO of received frames. It is filled on the loop thread and drained by callers, always
     * under synchronized(messages).
     */
    private final List<ReceivedMessage> messages = new ArrayList<>();
    /**
     * Loop flag; the same instance is handed to the writer, the reader and the sleep between
     * cycles.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Compared with getAndSet in setConnected, so state events go out only when the value actually
     * changes.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * java.util.Observable notifies only after setChanged, so this override marks it changed on
     * every call and each notifyObservers reaches the observers.
     */
    private final Observable observers = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };

    /**
     * These three are assigned on the loop thread and read from caller threads by write and
     * closeConnection, hence volatile.
     */
    private volatile TerminalConnector connector;
    private volatile ArpWriter writer;
    private volatile ArpReader reader;
    private Thread thread;

    public static class ConnectException extends Exception {
        public ConnectException(IOException cause) {
            super(cause);
        }
    }

    /**
     * Stores the activated terminal. A running service connects to it at its next start.
     */
    public static boolean saveDevice(Context context, int deviceHash, String address, XPayExternalDevice device) {
        SharedPreferences.Editor editor = getDefaultSharedPreferences(context.getApplicationContext()).edit();
        debug(logTag, "Setting current device to '" + device + "' " + address);
        editor.putInt(hashPrefKey, deviceHash);
        editor.putString(addressPrefKey, address);
        editor.putString(typePrefKey, device.name());
        // commit writes synchronously and returns whether the values were stored.
        return editor.commit();
    }

    private SharedPreferences prefs() {
        return getDefaultSharedPreferences(getApplicationContext());
    }

    private XPayExternalDevice getSavedType() {
        String name = prefs().getString(typePrefKey, null);
        try {
            // An unknown stored name yields null, which run treats the same as no terminal being
            // activated.
            return name == null ? null : XPayExternalDevice.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void registerObserver(Observer observer) {
        observers.addObserver(observer);
    }

    public void unregisterObserver(Observer observer) {
        observers.deleteObserver(observer);
    }

    @Override
    public void onMessage(byte[] message) {
        synchronized (messages) {
            messages.add(new ReceivedMessage(message));
        }
        // Observers are notified outside the lock with a null argument; they are expected to fetch
        // frames through pollMessage.
        observers.notifyObservers(null);
    }

    public ReceivedMessage pollMessage() {
        synchronized (messages) {
            // Takes the oldest frame first; returns null when the queue is empty.
            return messages.isEmpty() ? null : messages.remove(0);
        }
    }

    public boolean hasNoMessages() {
        synchronized (messages) {
            return messages.isEmpty();
        }
    }

    public void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }

    public boolean isConnected() {
        return connected.get();
    }

    public boolean write(byte[] message) throws SendArpTimeoutException {
        // Copies the volatile field once, so the null check and send use the same writer even if
        // the loop replaces it meanwhile.
        ArpWriter arpWriter = writer;
        if (!isConnected() || arpWriter == null) {
            warn(logTag, "Write called when state is not CONNECTED");
            return false;
        }
        try {
            return arpWriter.send(message);
        } catch (TimeoutException e) {
            // A send timeout closes the reader, writer and connector before rethrowing. Any other
            // failure only logs and returns false.
            closeConnection();
            throw new SendArpTimeoutException(e);
        } catch (Exception e) {
            warn(logTag, "Unable to write to the terminal. " + e.getMessage());
            return false;
        }
    }

    /**
     * Starts the connection loop, or restarts the connection when it runs already.
     */
    public synchronized void resetConnection() {
        // 4 = started; 8 = a device is configured
        sdkState.addFlags(prefs().getString(addressPrefKey, null) != null ? 12 : 4);
        // When the loop already runs, only the current connection is closed and no second thread
        // is started; the still-running loop reads the saved terminal again on its next cycle.
        if (thread != null && thread.isAlive()) {
            closeConnection();
        } else {
            running.set(true);
            thread = new Thread(this, "XPayGenericTransactionService");
            // As a daemon thread, the loop does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void markStopped() {
        sdkState.removeFlags(4);
    }

    /**
     * Ends the connection loop and closes the connection.
     */
    public synchronized void stopConnectionLoop() {
        // running is cleared before the close, so the loop will not begin another cycle after the
        // connection is closed.
        running.set(false);
        closeConnection();
        thread = null;
    }

    public void forgetDevice() {
        sdkState.removeFlags(8);
        // apply writes asynchronously; a running loop that finds no address logs a warning and
        // retries after its sleep.
        prefs().edit().remove(hashPrefKey).remove(addressPrefKey).remove(typePrefKey).apply();
    }

    private void closeConnection() {
        closeQuietly(reader);
        closeQuietly(writer);
        closeQuietly(connector);
    }

    private void setConnected(int deviceHash, XPayExternalDevice device, boolean value) {
        // getAndSet returns the previous value, so repeating the same state does nothing; for
        // example, a failed connect that leaves the state false posts no event.
        if (connected.getAndSet(value) == value) {
            return;
        }
        XPayExternalDeviceStatus status = value ? XPayExternalDeviceStatus.CONNECTED : XPayExternalDeviceStatus.DISCONNECTED;
        ConnectivityNotificationHelper.showNotification(this, NOTIFICATION_ID, status);
        BusProvider.getBus().post(new TerminalStateChanged(deviceHash, device, status));
    }

    @Override
    public void run() {
        timer.logStart();
        while (running.get()) {
            timer.reset();
            timer.markCycleStart();
            // These values are re-read each cycle, so saveDevice and forgetDevice take effect on
            // the next connection attempt. The hash defaults to 0 when it is absent.
            String address = prefs().getString(addressPrefKey, null);
            int deviceHash = prefs().getInt(hashPrefKey, 0);
            XPayExternalDevice device = getSavedType();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (address != null && device != null && adapter != null) {
                try {
                    timer.markSocketTime();
                    // The connector is published before connect, so closeConnection on another
                    // thread can reach it while it is connecting.
                    connector = new SppConnector(adapter.getRemoteDevice(address), SPP_UUID);
                    timer.markConnectStart();
                    connector.connect();
                    BluetoothSocket socket = connector.getSocket();
                    // running is checked again because a stop may arrive while connect is
                    // blocking.
                    if (running.get() && socket.isConnected()) {
                        timer.markConnected();
                        writer = new ArpWriter("XPay SDK", "BT Terminal", socket.getOutputStream(), running);
                        reader = new ArpReader("BT Terminal", "XPay SDK", socket.getInputStream(), running, this);
                        setConnected(deviceHash, device, true);
                        // Blocks this thread, delivering frames to onMessage because this service
                        // is passed as the listener.
                        reader.readMessages();
                    }
                } catch (ConnectException | IOException e) {
                    warn(logTag, "Connection to the terminal " + address + " failed. " + e.getMessage());
                } finally {
                    closeConnection();
                    setConnected(deviceHash, device, false);
                    timer.markConnectEnd();
                }
            } else {
                warn(logTag, "No terminal activated or no Bluetooth adapter");
            }
            // Waits 1000 ms between cycles; running is passed so a stop is not held up by the full
            // wait.
            CommonUtils.sleepUnlessCancelled(1000L, running);
            timer.markCycleEnd();
            timer.dumpTimings(true);
        }
        timer.logFinish();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service runs in the foreground only when the helper is enabled, starting with a
        // DISCONNECTED notification.
        if (ConnectivityNotificationHelper.isEnabled()) {
            Notification notification = ConnectivityNotificationHelper.buildNotification(this, XPayExternalDeviceStatus.DISCONNECTED);
            startForeground(NOTIFICATION_ID, notification);
        }
        // 2 = created; 8 = a device is configured
        sdkState.addFlags(prefs().getString(addressPrefKey, null) != null ? 10 : 2);
    }

    @Override
    public void onDestroy() {
        sdkState.removeFlags(2);
        // Stopping the loop also closes any open connection before the service is destroyed.
        stopConnectionLoop();
        super.onDestroy();
    }

    @Override
    public String toString() {
        return "XPayGenericTransactionService " + (isConnected() ? "is" : "is not") + " connected";
    }

    /**
     * Gives in-process clients direct access to this service instance, which is the same binder
     * onBind returns on every call.
     */
    public class LocalBinder extends Binder {

        LocalBinder() {
        }

        public XPayGenericTransactionService getService() {
            return XPayGenericTransactionService.this;
        }
    }
}
