/*
 * STAND-IN for the vendor's Device API server (the "handshake" that DeviceBlockChecker calls),
 * which cannot be had. A small HTTP server on 127.0.0.1 that keeps a list of blocked device ids and
 * the current application version, and answers the handshake JSON: header status OK, or FAIL with
 * error code 100 (device blocked), 102 (application older than the current version) or 120
 * (request not readable). Point the app at it with the preference prefDeviceApiUrlA = getUrl().
 */
package com.telbelia.mpos.api.device;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DeviceApiServer {

    private final Set<String> blockedDevices = Collections.synchronizedSet(new HashSet<String>());
    private volatile String currentVersion;
    private HttpServer server;

    public DeviceApiServer(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/handshake";
    }

    public void block(String deviceId) {
        blockedDevices.add(deviceId);
    }

    public void unblock(String deviceId) {
        blockedDevices.remove(deviceId);
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            JsonObject data = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject().getAsJsonObject("data");
            String deviceId = data.getAsJsonObject("device").get("id").getAsString();
            String version = data.getAsJsonObject("application").get("version").getAsString();
            if (blockedDevices.contains(deviceId)) {
                answer = fail("100", "Device " + deviceId + " is blocked");
            } else if (compareVersions(version, currentVersion) < 0) {
                answer = fail("102", "Version " + version + " is out of date, current is " + currentVersion);
            } else {
                answer = "{\"header\":{\"status\":\"OK\"}}";
            }
        } catch (RuntimeException e) {
            answer = fail("120", "Invalid request: " + e.getMessage());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String fail(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject header = new JsonObject();
        header.addProperty("status", "FAIL");
        header.add("error", error);
        JsonObject response = new JsonObject();
        response.add("header", header);
        return response.toString();
    }

    /**
     * Dotted versions compared number by number: "4.3.0" is older than "4.10".
     */
    private static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
