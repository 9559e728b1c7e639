package com.telbelia.cloud.merchantportal.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN merchant portal and identity server (outside servers, not rebuilt): one small HTTP
 * server on 127.0.0.1 that serves the paths, envelopes and fields the portal client library sends.
 * <ul>
 * <li>{@code .../api/core/external/authorize} checks e-mail and password and issues a token pair;
 * {@code .../renew-tokens} swaps a refresh token it issued for a new pair, else answers 401.</li>
 * <li>{@code .../api/pos/v1/...} needs an {@code appId} header and a bearer token it issued; an
 * unknown or expired token gets the FAIL envelope with error code 1100. Accounts, branches,
 * configurations, events and images are kept in memory and answered from there.</li>
 * </ul>
 * The base URL path before {@code /api/} is free, and a doubled slash is accepted. Run it with
 * {@code java ... com.telbelia.cloud.merchantportal.standin.PortalStandIn PORT}; it starts with
 * {@link #withDemoData()} (user {@value #DEMO_USER} / {@value #DEMO_PASSWORD}). Point the app's
 * portal and identity URLs (preferences {@code merchant_portal_url}, {@code imd_url}) at
 * {@code http://127.0.0.1:PORT}.
 */
public class PortalStandIn {

    public static final String DEMO_USER = "demo@shop.test";
    public static final String DEMO_PASSWORD = "demo";
    public static final String DEMO_CONFIGURATION_ID = "c1";

    private static final Gson GSON = new Gson();

    private final Map<String, String> passwords = new LinkedHashMap<>();
    /** user e-mail → accounts ({"accountId","name","role"}). */
    private final Map<String, JsonArray> accounts = new LinkedHashMap<>();
    /** account id → branches. */
    private final Map<String, JsonArray> branches = new LinkedHashMap<>();
    /** configuration id → configuration. */
    private final Map<String, JsonObject> configurations = new LinkedHashMap<>();
    private final Map<String, JsonObject> images = new LinkedHashMap<>();
    private final Map<String, String> accessTokens = new LinkedHashMap<>();
    private final Map<String, String> refreshTokens = new LinkedHashMap<>();
    private final List<JsonObject> events = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final List<String> requestPaths = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        PortalStandIn standIn = withDemoData();
        standIn.start(port);
        System.out.println("Portal stand-in listening on " + standIn.getUrl());
    }

    /**
     * One user with one account and branch, and a configuration "Demo" with a VAT payer shop, two
     * VAT rates and two items.
     */
    public static PortalStandIn withDemoData() {
        PortalStandIn standIn = new PortalStandIn();
        standIn.addUser(DEMO_USER, DEMO_PASSWORD);
        standIn.addAccount(DEMO_USER, "a1", "Demo Shop Ltd");
        JsonObject branch = new JsonObject();
        branch.addProperty("id", "b1");
        branch.addProperty("name", "Main street");
        branch.addProperty("companyName", "Demo Shop Ltd");
        branch.addProperty("city", "Brno");
        branch.addProperty("country", "CZE");
        standIn.addBranch("a1", branch);
        standIn.addConfiguration(DEMO_CONFIGURATION_ID, JsonParser.parseString("{\"name\":\"Demo\",\"date\":1700000000000,"
                + "\"branchId\":\"b1\",\"version\":\"1\",\"vatPayer\":true,\"eetEnabled\":false,"
                + "\"inventory\":["
                + item("Espresso", "11111111-1111-1111-1111-111111111111", "A-1", 4500, 2100)
                + "," + item("Croissant", "22222222-2222-2222-2222-222222222222", "A-2", 3200, 1500)
                + "],\"merchantConfiguration\":{\"city\":\"Brno\",\"companyName\":\"Demo Shop Ltd\",\"ico\":\"12345678\","
                + "\"street\":\"Main street 1\",\"vatId\":\"CZ12345678\",\"zip\":\"60200\",\"country\":\"CZE\","
                + "\"branchName\":\"Main street\",\"receiptConfiguration\":{\"header\":\"Demo Shop Ltd\\nMain street 1\","
                + "\"footer\":\"Thank you\"}},"
                + "\"vats\":[{\"code\":1,\"rate\":{\"longValue\":2100,\"precision\":100}},"
                + "{\"code\":2,\"rate\":{\"longValue\":1500,\"precision\":100}}]}").getAsJsonObject());
        return standIn;
    }

    private static String item(String name, String uid, String anr, long priceCents, long vatRate) {
        return "{\"name\":\"" + name + "\",\"uid\":\"" + uid + "\",\"anr\":\"" + anr + "\",\"category\":\"Menu\","
                + "\"favourite\":true,\"measurementUnit\":\"PIECE\","
                + "\"price\":{\"currency\":\"CZK\",\"longValue\":" + priceCents + ",\"precision\":100},"
                + "\"vatRate\":{\"longValue\":" + vatRate + ",\"precision\":100}}";
    }

    public synchronized void addUser(String email, String password) {
        passwords.put(email, password);
        accounts.put(email, new JsonArray());
    }

    public synchronized void addAccount(String email, String accountId, String name) {
        JsonObject account = new JsonObject();
        account.addProperty("accountId", accountId);
        account.addProperty("name", name);
        account.addProperty("role", "OWNER");
        accounts.get(email).add(account);
        branches.put(accountId, new JsonArray());
    }

    public synchronized void addBranch(String accountId, JsonObject branch) {
        branches.get(accountId).add(branch);
    }

    public synchronized void addConfiguration(String id, JsonObject configuration) {
        configurations.put(id, configuration);
    }

    /** Makes every access token issued so far invalid, as if it had expired. */
    public synchronized void expireTokens() {
        accessTokens.clear();
    }

    /** The events saved through secured/event/save, oldest first. */
    public List<JsonObject> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized Map<String, JsonObject> getConfigurations() {
        return new LinkedHashMap<>(configurations);
    }

    /** The paths of all requests so far, oldest first. */
    public List<String> getRequestPaths() {
        return new ArrayList<>(requestPaths);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL of both servers, e.g. http://127.0.0.1:8085 */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // A path starting with "//" parses as an authority, so the raw request target is used.
        String path = exchange.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/");
        requestPaths.add(path);
        JsonElement body;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(readAll(in), StandardCharsets.UTF_8);
            body = text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        } catch (RuntimeException e) {
            send(exchange, 400, "{}");
            return;
        }
        int idm = path.indexOf("/api/core/external/");
        int pos = path.indexOf("/api/pos/v1/");
        if (idm >= 0) {
            handleIdm(exchange, path.substring(idm + "/api/core/external/".length()), body.getAsJsonObject());
        } else if (pos >= 0) {
            handlePortal(exchange, path.substring(pos + "/api/pos/v1/".length()), body);
        } else {
            send(exchange, 404, "{}");
        }
    }

    private synchronized void handleIdm(HttpExchange exchange, String call, JsonObject body) throws IOException {
        String user = null;
        if (call.equals("authorize")) {
            String email = string(body.get("email"));
            if (email != null && passwords.containsKey(email) && passwords.get(email).equals(string(body.get("password")))) {
                user = email;
            }
        } else if (call.equals("renew-tokens")) {
            user = refreshTokens.remove(string(body.get("refreshToken")));
        } else {
            send(exchange, 404, "{}");
            return;
        }
        if (user == null) {
            send(exchange, 401, "{}");
            return;
        }
        JsonObject tokens = new JsonObject();
        String token = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(token, user);
        refreshTokens.put(refreshToken, user);
        tokens.addProperty("token", token);
        tokens.addProperty("refreshToken", refreshToken);
        send(exchange, 200, GSON.toJson(tokens));
    }

    private synchronized void handlePortal(HttpExchange exchange, String call, JsonElement body) throws IOException {
        if (exchange.getRequestHeaders().getFirst("appId") == null) {
            sendFail(exchange, 103, "appId header missing");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization != null && authorization.startsWith("Bearer ")
                ? accessTokens.get(authorization.substring("Bearer ".length())) : null;
        if (user == null) {
            sendFail(exchange, 1100, "JWT token is expired or invalid");
            return;
        }
        JsonElement request = body.isJsonObject() ? body.getAsJsonObject().get("request") : null;
        switch (call) {
            case "secured/account/list":
                sendOk(exchange, accounts.containsKey(string(request)) ? accounts.get(string(request)) : new JsonArray());
                break;
            case "secured/select-account":
            case "secured/branch/list": {
                String accountId = request != null && request.isJsonObject()
                        ? string(request.getAsJsonObject().get("accountId")) : string(request);
                JsonArray found = branches.get(accountId);
                if (found == null || !ownsAccount(user, accountId)) {
                    sendFail(exchange, 100, "Unknown account " + accountId);
                } else {
                    sendOk(exchange, found);
                }
                break;
            }
            case "secured/branch/configuration/names": {
                String branchId = string(request.getAsJsonObject().get("branchId"));
                String substring = string(request.getAsJsonObject().get("nameSubstring"));
                JsonArray names = new JsonArray();
                for (Map.Entry<String, JsonObject> entry : configurations.entrySet()) {
                    String name = string(entry.getValue().get("name"));
                    if (branchId != null && branchId.equals(string(entry.getValue().get("branchId")))
                            && (substring == null || (name != null && name.contains(substring)))) {
                        JsonObject configurationName = new JsonObject();
                        configurationName.addProperty("id", entry.getKey());
                        configurationName.addProperty("name", name);
                        names.add(configurationName);
                    }
                }
                sendOk(exchange, names);
                break;
            }
            case "secured/configuration": {
                JsonObject configuration = configurations.get(string(request));
                if (configuration == null) {
                    sendFail(exchange, 100, "Unknown configuration " + request);
                } else {
                    sendOk(exchange, configuration);
                }
                break;
            }
            case "secured/configuration/save":
                configurations.put(UUID.randomUUID().toString(), request.getAsJsonObject());
                sendOk(exchange, null);
                break;
            case "secured/event/save":
                events.add(request.getAsJsonObject());
                sendOk(exchange, null);
                break;
            case "secured/image": {
                JsonObject image = images.get(string(request));
                if (image == null) {
                    sendFail(exchange, 100, "Unknown image " + request);
                } else {
                    sendOk(exchange, image);
                }
                break;
            }
            case "secured/image/save": {
                String id = UUID.randomUUID().toString();
                images.put(id, request.getAsJsonObject());
                sendOk(exchange, GSON.toJsonTree(id));
                break;
            }
            default:
                sendFail(exchange, 100, "Not served by the stand-in: " + call);
        }
    }

    private boolean ownsAccount(String user, String accountId) {
        for (JsonElement account : accounts.get(user)) {
            if (accountId.equals(string(account.getAsJsonObject().get("accountId")))) {
                return true;
            }
        }
        return false;
    }

    private static String string(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static void sendOk(HttpExchange exchange, JsonElement response) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.add("responseHeader", header("OK", new JsonArray()));
        if (response != null) {
            envelope.add("response", response);
        }
        send(exchange, 200, GSON.toJson(envelope));
    }

    private static void sendFail(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject envelope = new JsonObject();
        envelope.add("responseHeader", header("FAIL", errors));
        send(exchange, 200, GSON.toJson(envelope));
    }

    private static JsonObject header(String status, JsonArray errors) {
        JsonObject header = new JsonObject();
        header.addProperty("status", status);
        header.add("errorMessages", errors);
        return header;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
