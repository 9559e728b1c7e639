package com.telbelia.sdk.mpos.standin;

import com.telbelia.sdk.mpos.model.arp.message.MessageType;
import com.telbelia.sdk.mpos.task.MessageListener;
import com.telbelia.sdk.mpos.util.arp.ArpEncoder;
import com.telbelia.sdk.mpos.util.arp.ArpReader;
import com.telbelia.sdk.mpos.util.arp.ArpUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * STAND-IN payment gateway (PMG, an outside server): a plain TCP server on 127.0.0.1 that takes
 * the ARP frames a phone relays from the terminal, unchanged. It answers CONNECT and DISCONNECT
 * with an ACK, answers every other host frame (MESSAGE, SYSTEM_REQUEST, ...) with a RESPONSE frame
 * carrying the same body, and closes the connection after a DISCONNECT. ACK and NAK frames are
 * only recorded. Frames use the SDK's framing (ArpReader to read, ArpEncoder's LRC to write).
 * <p>
 * Run it: {@code java ... com.telbelia.sdk.mpos.standin.StandInPaymentGateway PORT}, and give the
 * app host settings 127.0.0.1:PORT without TLS.
 */
public class StandInPaymentGateway {

    private final ServerSocket server;
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

    public StandInPaymentGateway(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        serve(server.accept());
                    } catch (IOException ignored) {
                    }
                }
            }
        }, "StandInPaymentGateway");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Every frame received so far, in order. */
    public List<byte[]> getReceived() {
        return received;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** Builds a frame of the given type and body with the SDK's LRC. */
    public static byte[] frame(int type, byte[] body) {
        int[] frame = new int[body.length + 6];
        frame[0] = 0x02;
        frame[1] = type;
        frame[2] = body.length & 0xff;
        frame[3] = (body.length >> 8) & 0xff;
        for (int i = 0; i < body.length; i++) {
            frame[4 + i] = body[i] & 0xff;
        }
        frame[frame.length - 2] = ArpEncoder.lrc(frame, frame.length - 2);
        frame[frame.length - 1] = 0x03;
        return ArpUtils.toByteArray(frame);
    }

    private void serve(final Socket socket) throws IOException {
        final OutputStream output = socket.getOutputStream();
        final AtomicBoolean running = new AtomicBoolean(true);
        final ArpReader reader = new ArpReader("Phone", "Stand-in gateway", socket.getInputStream(), running, new MessageListener() {
            @Override
            public void onMessage(byte[] message) {
                received.add(message);
                byte type = message[1];
                try {
                    if (type == MessageType.CONNECT.getCode() || type == MessageType.DISCONNECT.getCode()) {
                        output.write(frame(MessageType.ACK.getCode(), new byte[0]));
                    } else if (type != MessageType.ACK.getCode() && type != MessageType.NAK.getCode()) {
                        output.write(frame(MessageType.RESPONSE.getCode(), Arrays.copyOfRange(message, 4, message.length - 2)));
                    }
                    output.flush();
                    if (type == MessageType.DISCONNECT.getCode()) {
                        running.set(false);
                        socket.close();
                    }
                } catch (IOException e) {
                    running.set(false);
                }
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                reader.readMessages();
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }, "StandInPaymentGatewayConnection");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInPaymentGateway gateway = new StandInPaymentGateway(Integer.parseInt(args[0]));
        System.out.println("Payment gateway stand-in at 127.0.0.1:" + gateway.getPort());
        Thread.currentThread().join();
    }
}
