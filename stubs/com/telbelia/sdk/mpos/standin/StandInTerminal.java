package com.telbelia.sdk.mpos.standin;

import com.telbelia.sdk.mpos.exception.ArpException;
import com.telbelia.sdk.mpos.model.arp.fid.FidEnum;
import com.telbelia.sdk.mpos.model.arp.message.AckMessage;
import com.telbelia.sdk.mpos.model.arp.message.ArpMessage;
import com.telbelia.sdk.mpos.model.arp.message.EventRequestMessage;
import com.telbelia.sdk.mpos.model.arp.message.MessageType;
import com.telbelia.sdk.mpos.model.arp.message.NakMessage;
import com.telbelia.sdk.mpos.model.arp.message.TransactionResponseMessage;
import com.telbelia.sdk.mpos.task.MessageListener;
import com.telbelia.sdk.mpos.util.arp.ArpEncoder;
import com.telbelia.sdk.mpos.util.arp.ArpFid;
import com.telbelia.sdk.mpos.util.arp.ArpMessageParser;
import com.telbelia.sdk.mpos.util.arp.ArpReader;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * STAND-IN payment terminal (a device, not rebuilt): a plain stand-in that speaks the ARP framing
 * and fields of the SDK's own reader, parser and encoder. For each transaction request (t) it
 * sends an ACK; for payments (sale, cashback, refund, void, preauthorization, completion) it then
 * sends one receipt event (e, T) and waits for the phone's answer (h); finally it sends the
 * transaction response (c) and waits for the phone's ACK. Every transaction is approved (r=0)
 * except an amount of {@link #DECLINED_AMOUNT} minor units (6.66), which is declined (r=5). For an
 * amount of {@link #CONFIRM_CARD_AMOUNT} (7.77) it first asks the phone to confirm the card (e, M,
 * menu 0D1B) and declines when the phone rejects it (u=1). For {@link #SIGNATURE_AMOUNT} (9.99) it
 * asks for the customer's signature (e, M, menu 3031) and declines unless the phone accepts it
 * (u=31). For {@link #FINAL_AMOUNT_AMOUNT} (8.88)
 * it asks for the final amount (e, F) and charges the amount the phone answers. A request for
 * {@link #UNREADABLE_AMOUNT} (5.55) is answered with a NAK, as a frame the terminal could not read.
 * A duplicate receipt (sC) sends the last payment receipt again before its response.
 * Terminal info (sT) is answered with the terminal id, version, serial and model.
 * <p>
 * Run it for a LAN terminal: {@code java ... com.telbelia.sdk.mpos.standin.StandInTerminal PORT}
 * listens on 127.0.0.1:PORT; under Robolectric call {@link #serve(InputStream, OutputStream)}
 * with the streams of the Bluetooth socket shadow.
 */
public class StandInTerminal {

    public static final String DECLINED_AMOUNT = "666";
    public static final String CONFIRM_CARD_AMOUNT = "777";
    public static final String FINAL_AMOUNT_AMOUNT = "888";
    public static final String SIGNATURE_AMOUNT = "999";
    public static final String UNREADABLE_AMOUNT = "555";
    public static final String TERMINAL_ID = "TERM0001";

    private static final long ANSWER_TIMEOUT_SECONDS = 10;

    private final List<ArpMessage> requests = Collections.synchronizedList(new ArrayList<ArpMessage>());
    private int stan = 1;
    private String lastReceipt;

    /** The transaction requests received so far. */
    public List<ArpMessage> getRequests() {
        return requests;
    }

    /**
     * Serves one connection until its input ends.
     */
    public void serve(InputStream input, final OutputStream output) throws IOException {
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        final AtomicBoolean running = new AtomicBoolean(true);
        final byte[] end = new byte[0];
        final ArpReader reader = new ArpReader("XPay SDK", "Stand-in terminal", input, running, new MessageListener() {
            @Override
            public void onMessage(byte[] message) {
                frames.add(message);
            }
        });
        Thread readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                reader.readMessages();
                frames.add(end);
            }
        }, "StandInTerminalReader");
        readerThread.setDaemon(true);
        readerThread.start();
        try {
            while (true) {
                byte[] frame = frames.take();
                if (frame == end) {
                    return;
                }
                if (frame[1] == MessageType.TRANSACTION_REQ.getCode()) {
                    handleRequest(ArpMessageParser.parse(ArpUtils.toUnsignedIntArray(frame)), frames, output);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ArpException e) {
            throw new IOException(e);
        } finally {
            running.set(false);
        }
    }

    private void handleRequest(ArpMessage request, BlockingQueue<byte[]> frames, OutputStream output)
            throws IOException, ArpException, InterruptedException {
        requests.add(request);
        String type = value(request, FidEnum.X.getCode(), 0);
        String amount = value(request, FidEnum.A.getCode(), 0);
        if (UNREADABLE_AMOUNT.equals(amount)) {
            write(output, new NakMessage());
            return;
        }
        write(output, new AckMessage());

        boolean payment = type != null && type.length() == 1 && "PERXAZ".contains(type);
        boolean declined = DECLINED_AMOUNT.equals(amount);
        boolean signature = SIGNATURE_AMOUNT.equals(amount);
        if (payment && (CONFIRM_CARD_AMOUNT.equals(amount) || signature)) {
            List<ArpFid> prompt = new ArrayList<>();
            prompt.add(new ArpFid(FidEnum.EVENT_TYPE.getCode()).setValue("M"));
            prompt.add(new ArpFid('e', 'L').setValue(signature ? "Customer signature" : "Confirm card VISA ****1234"));
            prompt.add(new ArpFid('e', 'M').setValue(signature ? "3031" : "0D1B"));
            write(output, new EventRequestMessage(sorted(prompt)));
            byte[] answer = await(frames, MessageType.EVENT_RES);
            if (answer == null) {
                return;
            }
            write(output, new AckMessage());
            declined = !(signature ? "31" : "0").equals(value(ArpMessageParser.parse(ArpUtils.toUnsignedIntArray(answer)), FidEnum.u.getCode(), 0));
        }
        if (payment && FINAL_AMOUNT_AMOUNT.equals(amount)) {
            List<ArpFid> ask = new ArrayList<>();
            ask.add(new ArpFid(FidEnum.EVENT_TYPE.getCode()).setValue("F"));
            ask.add(new ArpFid('e', 'o').setValue("60"));
            write(output, new EventRequestMessage(sorted(ask)));
            byte[] answer = await(frames, MessageType.EVENT_RES);
            if (answer == null) {
                return;
            }
            write(output, new AckMessage());
            String finalAmount = value(ArpMessageParser.parse(ArpUtils.toUnsignedIntArray(answer)), FidEnum.A.getCode(), 0);
            if (finalAmount != null) {
                amount = finalAmount;
            }
        }
        if (payment) {
            lastReceipt = "STAND-IN TERMINAL " + TERMINAL_ID + "\n" + type + " " + amount + "\n" + (declined ? "DECLINED" : "APPROVED");
        }
        if (payment || ("sC".equals(type) && lastReceipt != null)) {
            List<ArpFid> receipt = new ArrayList<>();
            receipt.add(new ArpFid(FidEnum.EVENT_TYPE.getCode()).setValue("T"));
            receipt.add(new ArpFid('e', 't').setValue("2"));
            receipt.add(new ArpFid('e', 'T').setValue(lastReceipt));
            write(output, new EventRequestMessage(sorted(receipt)));
            if (await(frames, MessageType.EVENT_RES) == null) {
                return;
            }
            write(output, new AckMessage());
        }

        List<ArpFid> fids = new ArrayList<>();
        fids.add(new ArpFid('X').setValue(type));
        fids.add(new ArpFid('r').setValue(declined ? "5" : "0"));
        fids.add(new ArpFid('T').setValue(TERMINAL_ID));
        fids.add(new ArpFid('N').setValue(String.format(Locale.US, "%06d", stan++)));
        fids.add(new ArpFid('t').setValue(new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date())));
        if (amount != null) {
            fids.add(new ArpFid('A').setValue(amount));
        }
        if (payment && !declined) {
            fids.add(new ArpFid('a').setValue("123456"));
            fids.add(new ArpFid('P').setValue("************1234"));
            fids.add(new ArpFid('K').setValue("VISA"));
        }
        if ("sT".equals(type)) {
            fids.add(new ArpFid('x', 'T').setValue(TERMINAL_ID));
            fids.add(new ArpFid('x', 'A').setValue("1.0.0"));
            fids.add(new ArpFid('x', 's').setValue("SN0001"));
            fids.add(new ArpFid('x', 'h').setValue("STAND-IN"));
        }
        write(output, new TransactionResponseMessage(sorted(fids)));
        await(frames, MessageType.ACK);
    }

    private static List<ArpFid> sorted(List<ArpFid> fids) {
        Collections.sort(fids);
        return fids;
    }

    private static String value(ArpMessage message, int fid, int subFid) {
        for (ArpFid arpFid : message.getFids()) {
            if (arpFid.fid == fid && arpFid.subFid == subFid && arpFid.subSubFid == 0) {
                return arpFid.value;
            }
        }
        return null;
    }

    /** Waits for a frame of the given type; other frames (ACKs, keep-alives) are skipped. */
    public static byte[] await(BlockingQueue<byte[]> frames, MessageType type) throws InterruptedException {
        while (true) {
            byte[] frame = frames.poll(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (frame == null || frame.length == 0) {
                return null;
            }
            if (frame[1] == type.getCode()) {
                return frame;
            }
        }
    }

    public static synchronized void write(OutputStream output, ArpMessage message) throws IOException, ArpException {
        output.write(ArpUtils.toByteArray(ArpEncoder.encode(message)));
        output.flush();
    }

    /**
     * Listens on 127.0.0.1 at the given port and serves each connection on its own thread.
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        final StandInTerminal terminal = new StandInTerminal();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        while (true) {
            final Socket socket = server.accept();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        terminal.serve(socket.getInputStream(), socket.getOutputStream());
                    } catch (IOException e) {
                        System.err.println("Stand-in terminal: " + e.getMessage());
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }).start();
        }
    }
}
