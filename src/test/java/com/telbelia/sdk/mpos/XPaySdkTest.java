/*
 * Exercises XPaySdk against Robolectric Bluetooth and service shadows. setUp registers two bonded
 * devices, a terminal and a printer, creates the generic transaction service, binds it in-process
 * and opens a BusRecorder. tearDown deactivates the device, closes the recorder and destroys the
 * service, in that order. The connection tests activate the terminal and wait for the service's
 * socket. They then either let a StandInTerminal answer or write frames onto the socket
 * themselves, reading results from bus events or from the socket's outgoing bytes.
 */
package com.telbelia.sdk.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionSaleRequest;
import com.telbelia.sdk.mpos.bus.event.status.DeviceStatusEvent;
import com.telbelia.sdk.mpos.model.BluetoothDeviceInfo;
import com.telbelia.sdk.mpos.model.XPayHostSettings;
import com.telbelia.sdk.mpos.model.arp.message.MessageType;
import com.telbelia.sdk.mpos.service.BusRecorder;
import com.telbelia.sdk.mpos.service.XPayGenericTransactionService;
import com.telbelia.sdk.mpos.service.XPayMasterpassTransactionService;
import com.telbelia.sdk.mpos.standin.StandInPaymentGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The SDK facade: finding, activating and deactivating a Bluetooth terminal, and a sale over it. */
@RunWith(RobolectricTestRunner.class)
public class XPaySdkTest {

    private static final String MAC = "00:11:22:33:44:55";

    private Application app;
    private BluetoothDevice terminalDevice;
    private ServiceController<XPayGenericTransactionService> service;
    private BusRecorder bus;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        terminalDevice = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(terminalDevice).setName("EFT4-MP10-1");
        // A second bonded device whose name does not match, so findDevices has to filter by name.
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(printer).setName("Printer");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(terminalDevice);
        bonded.add(printer);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);

        service = Robolectric.buildService(XPayGenericTransactionService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XPayGenericTransactionService.class), service.get().onBind(null));
        // Records events posted on the SDK bus, so tests can wait for a given event type.
        bus = new BusRecorder();
    }

    @After
    public void tearDown() {
        // Deactivation runs first, while the service still exists; a test that already deactivated
        // gets false here, which is ignored.
        XPaySdk.getInstance().deactivateDevice();
        bus.close();
        service.destroy();
    }

    @Test
    public void findsBondedTerminalsByNamePrefix() {
        Set<BluetoothDeviceInfo> mp10 = XPaySdk.getInstance().findDevices(app, XPayExternalDevice.MP10);
        assertEquals(1, mp10.size());
        assertEquals(MAC, mp10.iterator().next().getAddress());
        // MP_CASTLES matches the same terminal name as MP10, so it finds one device too, while
        // MP200 and LAN find none.
        assertEquals(1, XPaySdk.getInstance().findDevices(app, XPayExternalDevice.MP_CASTLES).size());
        assertTrue(XPaySdk.getInstance().findDevices(app, XPayExternalDevice.MP200).isEmpty());
        assertTrue(XPaySdk.getInstance().findDevices(app, XPayExternalDevice.LAN).isEmpty());
    }

    @Test
    public void activatedTerminalConnectsAndApprovesASaleOverBluetooth() throws Exception {
        assertTrue(XPaySdk.getInstance().activateDevice(app, new BluetoothDeviceInfo(terminalDevice, XPayExternalDevice.MP10), null));
        // Idles the main looper so the work posted by activation can start the connection.
        shadowOf(Looper.getMainLooper()).idle();

        StandInTerminalLink.serve(StandInTerminalLink.awaitSocket(service.get(), XPaySdkTest::pause));

        // Waits for the first status event, which must be CONNECTED.
        DeviceStatusEvent status = bus.await(DeviceStatusEvent.class);
        assertEquals(XPayExternalDeviceStatus.CONNECTED, status.status);

        BusProvider.getBus().post(new XPayTransactionSaleRequest(new BigDecimal("3.00"), XPayCurrency.CZK, null, null, null));
        XPayTransactionResponse response = bus.await(XPayTransactionResponse.class);
        assertEquals(XPayTransactionState.APPROVED, response.transactionState);
        // The amount comes back in minor units: 3.00 CZK gives 300.
        assertEquals(Integer.valueOf(300), response.amount);

        assertTrue(XPaySdk.getInstance().deactivateDevice());
        // A second deactivation finds nothing active and returns false.
        assertFalse(XPaySdk.getInstance().deactivateDevice());
    }

    @Test
    @Config(shadows = RealSleepSystemClock.class)
    public void terminalFramesAreRelayedToTheGatewayFromTheHostSettings() throws Exception {
        StandInPaymentGateway gateway = new StandInPaymentGateway(0);
        try {
            // The app's PMG host settings (the card terminal settings' PMG section) point at the stand-in.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefHostAddress", "127.0.0.1")
                    .putString("prefHostPort", String.valueOf(gateway.getPort())).putBoolean("prefHostSsl", false).commit();
            // The host settings are read back from those preferences and passed to activation, so
            // the relay goes to the gateway's port.
            XPayHostSettings host = SmartPosApp.getInstance().getHostConnection();
            assertTrue(XPaySdk.getInstance().activateDevice(app, new BluetoothDeviceInfo(terminalDevice, XPayExternalDevice.MP10), host));
            shadowOf(Looper.getMainLooper()).idle();
            BluetoothSocket socket = StandInTerminalLink.awaitSocket(service.get(), XPaySdkTest::pause);
            // The status event is awaited only as a sign that the link is up; its value is not
            // checked.
            bus.await(DeviceStatusEvent.class);
            // The socket shadow's input feeder is what the phone side reads, and its output sink
            // is what the phone side writes, hence the names.
            OutputStream toPhone = shadowOf(socket).getInputStreamFeeder();
            InputStream fromPhone = shadowOf(socket).getOutputStreamSink();

            toPhone.write(StandInPaymentGateway.frame('C', new byte[0]));
            toPhone.flush();
            // An empty 'C' frame must be answered with an ACK, whose type byte sits at index 1 of
            // the frame.
            assertEquals(MessageType.ACK.getCode(), readFrame(fromPhone)[1]);

            toPhone.write(StandInPaymentGateway.frame('M', "AUTH 12.50".getBytes("US-ASCII")));
            toPhone.flush();
            // The answer to the 'M' frame must be an 'R' frame with the same ten-byte body, read
            // from index 4 for length - 6 = 10 bytes.
            byte[] answer = readFrame(fromPhone);
            assertEquals('R', answer[1]);
            assertEquals("AUTH 12.50", new String(answer, 4, answer.length - 6, "US-ASCII"));
            // The message frame must be the gateway's second received frame.
            assertEquals('M', gateway.getReceived().get(1)[1]);
        } finally {
            // Stops the gateway even when an assertion fails.
            gateway.stop();
        }
    }

    @Test
    public void startsAndStopsTheMasterpassService() {
        assertTrue(XPaySdk.getInstance().startService(app));
        // startService launches the Masterpass service, not the generic service bound in setUp.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(XPayMasterpassTransactionService.class.getName(), started.getComponent().getClassName());
        XPaySdk.getInstance().stopService(app);
        assertEquals(XPayMasterpassTransactionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static void pause() {
        // Only sleeps; unlike pause in the update test, it does not idle the looper.
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads one whole frame (STX, type, length, body, LRC, ETX). */
    private static byte[] readFrame(InputStream input) throws IOException {
        byte[] head = new byte[4];
        new DataInputStream(input).readFully(head);
        // The length is two little-endian bytes: for a ten-byte body head[2] = 10 and head[3] = 0,
        // giving a 16-byte frame.
        int length = (head[2] & 0xff) | (head[3] & 0xff) << 8;
        byte[] frame = Arrays.copyOf(head, length + 6);
        // The body, LRC and ETX are the length + 2 bytes after the four-byte head; DataInputStream
        // does not buffer, so the second wrapper reads on where the first stopped.
        new DataInputStream(input).readFully(frame, 4, length + 2);
        return frame;
    }
}
