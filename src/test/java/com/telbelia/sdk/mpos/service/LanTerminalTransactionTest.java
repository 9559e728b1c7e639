/*
 * Runs full terminal exchanges over the LAN path. setUp opens a loopback ServerSocket on a free
 * port and hands each accepted connection to StandInTerminal, or to the scripted peer when a test
 * has set one. It points the preferences at that port, registers the service's binder with
 * Robolectric and attaches TerminalTransactionService to the same address. Each test posts a
 * request event on the bus, then waits on BusRecorder.await, which keeps idling the main looper,
 * for the answer events. It then checks their fields and the requests StandInTerminal recorded.
 */
package com.telbelia.sdk.mpos.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telbelia.sdk.mpos.XPayCurrency;
import com.telbelia.sdk.mpos.XPayTransactionState;
import com.telbelia.sdk.mpos.XPayTransactionType;
import com.telbelia.sdk.mpos.bus.BusProvider;
import com.telbelia.sdk.mpos.bus.event.device.ArpMessageEvent;
import com.telbelia.sdk.mpos.bus.event.device.CardResult;
import com.telbelia.sdk.mpos.bus.event.device.TransactionCloseBatchRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationState;
import com.telbelia.sdk.mpos.bus.event.device.XPayConfirmationType;
import com.telbelia.sdk.mpos.bus.event.device.XPayEFTCommunicationFinished;
import com.telbelia.sdk.mpos.bus.event.device.XPayFinalAmountRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayFinalAmountResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayFinalAmountType;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionResponse;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionSaleRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionTerminalInfoRequest;
import com.telbelia.sdk.mpos.bus.event.device.XPayTransactionTerminalInfoResponse;
import com.telbelia.sdk.mpos.model.LanDeviceInfo;
import com.telbelia.sdk.mpos.model.arp.message.AckMessage;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.model.arp.message.EventRequestMessage;
import com.telbelia.sdk.mpos.model.arp.message.MessageType;
import com.telbelia.sdk.mpos.model.arp.message.NakMessage;
import com.telbelia.sdk.mpos.model.arp.message.TransactionResponseMessage;
import com.telbelia.sdk.mpos.standin.StandInTerminal;
import com.telbelia.sdk.mpos.util.arp.ArpFid;
import com.telbelia.sdk.mpos.util.arp.ArpMessageParser;
import com.telbelia.sdk.mpos.util.arp.ArpReader;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/** Terminal transactions over the LAN link against the stand-in terminal on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LanTerminalTransactionTest {

    private static final String PREFIX = "com.telbelia.sdk.mpos.service.preference_device_lan_";

    /**
     * Serves every connection unless peer is set; getRequests gives the parsed requests it
     * received, in order.
     */
    private final StandInTerminal terminal = new StandInTerminal();
    private ServerSocket server;
    private ServiceController<XPayLanTransactionService> lanService;
    private TerminalTransactionService transactions;
    private BusRecorder bus;
    /** Set by a test to serve the next connections itself instead of the stand-in terminal. */
    private volatile Peer peer;

    /**
     * Receives the two streams of one accepted connection; the acceptor closes the socket once
     * serve returns or throws.
     */
    interface Peer {
        void serve(InputStream input, OutputStream output) throws Exception;
    }

    @Before
    public void setUp() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                // tearDown closes the server, so accept throws, the exception is swallowed and
                // this check ends the loop.
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        // peer is read once into a local, so the handler for this connection
                        // cannot change partway through.
                        Peer scripted = peer;
                        if (scripted != null) {
                            scripted.serve(socket.getInputStream(), socket.getOutputStream());
                        } else {
                            terminal.serve(socket.getInputStream(), socket.getOutputStream());
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        // As a daemon thread, a thread blocked in accept cannot keep the JVM running after the
        // tests.
        acceptor.setDaemon(true);
        acceptor.start();

        Application app = RuntimeEnvironment.getApplication();
        // Committed before the service is created, so it reads the loopback address, port and
        // plain LAN type.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PREFIX + "address", "127.0.0.1")
                .putInt(PREFIX + "port", server.getLocalPort())
                .putString(PREFIX + "type", "LAN")
                .commit();
        lanService = Robolectric.buildService(XPayLanTransactionService.class).create();
        // Robolectric returns this binder when the app binds to the LAN service component; without
        // it TerminalTransactionService could not bind.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XPayLanTransactionService.class), lanService.get().onBind(null));

        // Registered before the transaction service is set up, so no event posted from then on is
        // missed.
        bus = new BusRecorder();
        transactions = new TerminalTransactionService(app);
        transactions.setExternalDevice(new LanDeviceInfo("Stand-in", "127.0.0.1", server.getLocalPort(), null, null, null), null);
        // Runs the binding and any work queued during setup before a test posts its first request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws IOException {
        bus.close();
        transactions.destroy();
        lanService.destroy();
        // Closing the server ends the acceptor loop.
        server.close();
    }

    @Test
    public void linkCancelledRightAfterItIsStartedStaysDown() throws Exception {
        XPayLanTransactionService service = lanService.get();
        service.cancelTask();
        service.startTask();
        // Cancel, start and cancel follow one another with no wait; after 1.5 s the link must
        // still be offline, so the last cancel must win over a connect already under way.
        service.cancelTask();

        Thread.sleep(1500);
        assertFalse(service.isOnline());
    }

    @Test
    public void saleIsApprovedWithItsReceipt() throws Exception {
        BusProvider.getBus().post(new XPayTransactionSaleRequest(new BigDecimal("12.50"), XPayCurrency.EUR, "REF-1", null, null));

        XPayTransactionResponse response = bus.await(XPayTransactionResponse.class);
        // Waiting for the end of the exchange means the CardResult and the recorded request are
        // already in place for the checks below, so bus.all can read them without waiting.
        bus.await(XPayEFTCommunicationFinished.class);

        assertEquals(XPayTransactionState.APPROVED, response.transactionState);
        assertEquals(XPayTransactionType.SALE, response.transactionType);
        // The amount comes back in minor units: 12.50 EUR becomes 1250.
        assertEquals(Integer.valueOf(1250), response.amount);
        assertEquals(StandInTerminal.TERMINAL_ID, response.terminalId);
        assertEquals("000001", response.stan);
        assertEquals("************1234", response.truncatedPAN);
        CardResult receipt = bus.all(CardResult.class).get(0);
        // The receipt is expected to have type 2 and APPROVED in its text.
        assertEquals(2, receipt.type);
        assertTrue(receipt.text.contains("APPROVED"));
        // the request carried the amount, currency and merchant reference
        assertEquals("EUR", valueOf(terminal.getRequests().get(0), 'J'));
        // Looks up the top-level 'S' field of the first request StandInTerminal received.
        assertEquals("REF-1", valueOf(terminal.getRequests().get(0), 'S'));
    }

    @Test
    public void declinedAmountGivesDeclined() throws Exception {
        // The test relies on StandInTerminal declining an amount of 6.66.
        BusProvider.getBus().post(new XPayTransactionSaleRequest(new BigDecimal("6.66"), XPayCurrency.EUR, null, null, null));

        assertEquals(XPayTransactionState.DECLINED, bus.await(XPayTransactionResponse.class).transactionState);
    }

    @Test
    public void cardConfirmationAnsweredByTheAppDecidesTheResult() throws Exception {
        // The test relies on this amount making the terminal ask for card confirmation; the app's
        // REJECT answer must then decline the sale.
        BusProvider.getBus().post(new XPayTransactionSaleRequest(new BigDecimal("7.77"), XPayCurrency.EUR, null, null, null));

        XPayConfirmationRequest prompt = bus.await(XPayConfirmationRequest.class);
        assertEquals(XPayConfirmationType.CARD, prompt.confirmationType);
        BusProvider.getBus().post(new XPayConfirmationResponse(XPayConfirmationType.CARD, XPayConfirmationState.REJECT));

        assertEquals(XPayTransactionState.DECLINED, bus.await(XPayTransactionResponse.class).transactionState);
    }

    @Test
    public void finalAmountAnsweredByTheAppIsCharged() throws Exception {
        BusProvider.getBus().post(new XPayTransactionSaleRequest(new BigDecimal("8.88"), XPayCurrency.EUR, null, null, null));

        // For 8.88 a final amount request with timeout 60 is expected; the app answers KNOWN 9.00,
        // and the response must carry 900 minor units.
        assertEquals(Integer.valueOf(60), bus.await(XPayFinalAmountRequest.class).timeout);
        XPayFinalAmountResponse answer = new XPayFinalAmountResponse();
        answer.finalAmountType = XPayFinalAmountType.KNOWN;
        answer.amount = new BigDecimal("9.00");
        BusProvider.getBus().post(answer);

        assertEquals(Integer.valueOf(900), bus.await(XPayTransactionResponse.class).amount);
    }

    @Test
    public void secondRequestWhileBusyIsRefused() throws Exception {
        TransactionCloseBatchRequest second = new TransactionCloseBatchRequest();
        BusProvider.getBus().post(new XPayTransactionSaleRequest(new BigDecimal("1.00"), XPayCurrency.EUR, null, null, null));
        // Posted straight after the sale, while the sale is still in progress.
        BusProvider.getBus().post(second);

        // The refusal is an ArpMessageEvent carrying the very same request object, so identity and
        // not equality is checked.
        assertTrue(bus.await(ArpMessageEvent.class).getMessage() == second);
        assertEquals(XPayTransactionState.APPROVED, bus.await(XPayTransactionResponse.class).transactionState);
        // Only the sale reached the terminal; the refused request was never sent.
        assertEquals(1, terminal.getRequests().size());
    }

    @Test
    public void terminalInfoReadsTheTerminalId() throws Exception {
        BusProvider.getBus().post(new XPayTransactionTerminalInfoRequest(false));

        XPayTransactionTerminalInfoResponse info = bus.await(XPayTransactionTerminalInfoResponse.class);
        assertTrue(info.isSuccess());
        assertEquals(StandInTerminal.TERMINAL_ID, info.getTerminalId());
        assertFalse(info.hasWifiInfo());
    }

    @Test
    public void answerToAnOnScreenMessageIsSentAgainWhenTheTerminalRefusesIt() throws Exception {
        // Synchronized because the peer fills it on the acceptor thread while the test thread
        // reads it.
        final List<byte[]> answers = Collections.synchronizedList(new ArrayList<byte[]>());
        // This peer acknowledges the request and sends an on-screen message with one option. It
        // expects the phone's answer, refuses it with a NAK and expects the answer again. It then
        // acknowledges and sends an approval that echoes the request's 'X' and 'A' fields, and
        // waits for the phone's ACK.
        peer = (input, output) -> {
            BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
            AtomicBoolean running = new AtomicBoolean(true);
            // ArpReader reads frames from the input on its own thread and adds each one to the
            // queue until running is set to false.
            Thread reader = new Thread(() -> new ArpReader("XPay SDK", "Test terminal", input, running, frames::add).readMessages());
            reader.setDaemon(true);
            reader.start();
            // The request is parsed so that its 'X' and 'A' values can be copied into the response
            // below.
            ArpMessage request = ArpMessageParser.parse(ArpUtils.toUnsignedIntArray(StandInTerminal.await(frames, MessageType.TRANSACTION_REQ)));
            StandInTerminal.write(output, new AckMessage());
            // a message with one OK option, which the phone answers itself
            StandInTerminal.write(output, new EventRequestMessage(Arrays.asList(new ArpFid('e').setValue("M"),
                    new ArpFid('e', 'L').setValue("Remove card"), new ArpFid('e', 'M').setValue("0D"))));
            answers.add(StandInTerminal.await(frames, MessageType.EVENT_RES));
            // The NAK must make the phone send its answer to the message again.
            StandInTerminal.write(output, new NakMessage());
            byte[] again = StandInTerminal.await(frames, MessageType.EVENT_RES);
            // When await gives null for the second answer, the peer stops without approving, and
            // the assertions below fail.
            if (again == null) {
                return;
            }
            answers.add(again);
            StandInTerminal.write(output, new AckMessage());
            List<ArpFid> fids = new ArrayList<>(Arrays.asList(new ArpFid('X').setValue(valueOf(request, 'X')),
                    new ArpFid('r').setValue("0"), new ArpFid('T').setValue(StandInTerminal.TERMINAL_ID),
                    new ArpFid('N').setValue("000042"), new ArpFid('A').setValue(valueOf(request, 'A'))));
            Collections.sort(fids);
            StandInTerminal.write(output, new TransactionResponseMessage(fids));
            // The peer waits for the phone's ACK of the response before stopping the reader and
            // ending the connection.
            StandInTerminal.await(frames, MessageType.ACK);
            running.set(false);
        };
        BusProvider.getBus().post(new XPayTransactionSaleRequest(new BigDecimal("3.00"), XPayCurrency.EUR, null, null, null));

        assertEquals(XPayTransactionState.APPROVED, bus.await(XPayTransactionResponse.class).transactionState);
        assertEquals(2, answers.size());
        // The resent answer must be byte for byte the same as the first.
        assertArrayEquals(answers.get(0), answers.get(1));
    }

    /**
     * Returns the value of the first field with this letter and sub-field 0, so nested fields are
     * ignored; returns null when there is none.
     */
    private static String valueOf(com.telbelia.sdk.mpos.model.arp.message.ArpMessage message, char fid) {
        for (com.telbelia.sdk.mpos.util.arp.ArpFid f : message.getFids()) {
            if (f.fid == fid && f.subFid == 0) {
                return f.value;
            }
        }
        return null;
    }
}
