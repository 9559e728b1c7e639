package com.telbelia.sdk.mpos.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for the Masterpass Direct API server (outside server, not had): a loopback HTTP server
 * on 127.0.0.1 that keeps payments in memory. registerPayment stores a payment and answers its
 * transaction id and order number; the first getPaymentStatus answers INPROCESS (the customer is
 * paying), later ones APPROVED with an auth code, except for an amount of {@link #DECLINED_AMOUNT}
 * minor units (6.66), which ends DECLINED; reversePayment marks the payment REVERSAL. A request
 * for an unknown transaction id, or a body without header and request, is answered with header
 * status FAIL.
 * <p>
 * Run it: {@code java ... com.telbelia.sdk.mpos.standin.StandInDirectApiServer PORT} and set the
 * preference prefMcmDirectApiUrlA to http://127.0.0.1:PORT/.
 */
public class StandInDirectApiServer implements HttpHandler {

    /** The amount in minor units (6.66) whose payment the stand-in customer's bank declines. */
    public static final int DECLINED_AMOUNT = 666;

    private final HttpServer server;
    private final AtomicLong nextId = new AtomicLong(1000);
    private final Map<Long, String> states = new ConcurrentHashMap<>();
    private final Map<Long, String> outcomes = new ConcurrentHashMap<>();

    public StandInDirectApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The base URL the app's Direct API preference points at. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The state of a stored payment, or null. */
    public String getState(long transactionId) {
        return states.get(transactionId);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        try {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            JSONObject request = body.getJSONObject("request");
            body.getJSONObject("header");
            JSONObject response = new JSONObject();
            boolean ok = true;
            if (path.endsWith("/registerPayment")) {
                long id = nextId.incrementAndGet();
                states.put(id, "INPROCESS");
                outcomes.put(id, request.optInt("amount") == DECLINED_AMOUNT ? "DECLINED" : "APPROVED");
                response.put("transactionId", id);
                // a registration without an order number (the app's service activation) gets the payment's id
                response.put("orderNumber", request.optString("merOrderNumber", String.valueOf(id)));
                response.put("pairingURL", getBaseUrl() + "pair/" + id);
            } else if (path.endsWith("/getPaymentStatus")) {
                long id = request.getLong("transactionId");
                String state = states.get(id);
                ok = state != null;
                if ("INPROCESS".equals(state)) {
                    // the customer has paid by the next poll
                    states.put(id, outcomes.get(id));
                }
                response.put("transactionStatus", state);
                response.put("authCode", "A" + id);
            } else if (path.endsWith("/reversePayment")) {
                long id = request.getLong("transactionId");
                ok = states.containsKey(id);
                if (ok) {
                    states.put(id, "REVERSAL");
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            answer.put("header", new JSONObject().put("status", ok ? "OK" : "FAIL"));
            answer.put("response", response);
        } catch (JSONException e) {
            try {
                answer.put("header", new JSONObject().put("status", "FAIL"));
            } catch (JSONException ignored) {
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = input.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        StandInDirectApiServer server = new StandInDirectApiServer(Integer.parseInt(args[0]));
        System.out.println("Direct API stand-in at " + server.getBaseUrl());
    }
}
