/*
 * Stand-in for the app's REST server (SensorCommandFactory.baseUrl), which can't be had here. It runs
 * on 127.0.0.1 on a free port for the tests and the start command, keeps accounts, tokens, sensors and
 * received bodies in memory, and computes every answer from them.
 */
package restserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RestServer {

    /** One user with the tokens of its session and its registered sensors. */
    static class Account {
        String id, email, password, name, permissionLevel, keyName, keyOwner, accessToken, refreshToken;
        JSONArray sensors = new JSONArray();
        List<String> locations = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();

    public RestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/login", exchange -> answer(exchange, "POST", false, this::login));
        server.createContext("/v1/sensor", exchange -> answer(exchange, null, true, this::sensor));
        server.createContext("/locations", exchange -> answer(exchange, "POST", true, this::location));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    public String locationsUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
    }

    public synchronized void addAccount(String email, String password, String name, String permissionLevel,
                                        String keyName, String keyOwner) {
        Account account = new Account();
        account.id = String.valueOf(accounts.size() + 1);
        account.email = email;
        account.password = password;
        account.name = name;
        account.permissionLevel = permissionLevel;
        account.keyName = keyName;
        account.keyOwner = keyOwner;
        accounts.put(email, account);
    }

    /** The sensors registered under an account, as the server lists them: [{"mac", "name", "details"}]. */
    public synchronized JSONArray sensors(String email) {
        return accounts.get(email).sensors;
    }

    /** The bodies posted to /locations under an account, in the order they came. */
    public synchronized List<String> locations(String email) {
        return new ArrayList<>(accounts.get(email).locations);
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        /** Returns the answer's body; the account is the bearer's, or null where none is asked. */
        String handle(String method, Account account, String body) throws JSONException, Refused;
    }

    /** Ends a request with an error status. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status) {
            this.status = status;
        }
    }

    private synchronized void answer(HttpExchange exchange, String method, boolean bearer, Handler handler)
            throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply = "";
        try {
            if (method != null && !method.equals(exchange.getRequestMethod()))
                throw new Refused(405);
            Account account = bearer ? byAccessToken(exchange.getRequestHeaders().getFirst("Authorization")) : null;
            if (bearer && account == null)
                throw new Refused(401);
            reply = handler.handle(exchange.getRequestMethod(), account, body);
        } catch (Refused e) {
            status = e.status;
            reply = "{\"error\":" + status + "}";
        } catch (JSONException e) {
            status = 400;
            reply = "{\"error\":400}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Account byAccessToken(String authorization) {
        for (Account account : accounts.values())
            if (account.accessToken != null && ("Bearer " + account.accessToken).equals(authorization))
                return account;
        return null;
    }

    /** {email, password} opens a session; {token} trades a refresh token for a new access token. */
    private String login(String method, Account unused, String body) throws JSONException, Refused {
        JSONObject request = new JSONObject(body);
        if (request.has("token")) {
            for (Account account : accounts.values()) {
                if (request.getString("token").equals(account.refreshToken)) {
                    account.accessToken = UUID.randomUUID().toString();
                    return new JSONObject().put("token", account.accessToken).toString();
                }
            }
            throw new Refused(401);
        }
        Account account = accounts.get(request.getString("email"));
        if (account == null || !account.password.equals(request.getString("password")))
            throw new Refused(401);
        account.accessToken = UUID.randomUUID().toString();
        account.refreshToken = UUID.randomUUID().toString();
        JSONObject key = new JSONObject().put("name", account.keyName).put("owner", account.keyOwner);
        JSONObject user = new JSONObject().put("id", account.id).put("name", account.name)
                .put("email", account.email).put("permissionLevel", account.permissionLevel).put("key", key);
        return new JSONObject().put("token", account.accessToken).put("refreshToken", account.refreshToken)
                .put("user", user).toString();
    }

    /** GET lists the bearer's sensors; POST {mac, name, details} registers one. */
    private String sensor(String method, Account account, String body) throws JSONException, Refused {
        if (method.equals("GET"))
            return account.sensors.toString();
        if (!method.equals("POST"))
            throw new Refused(405);
        JSONObject request = new JSONObject(body);
        return addSensor(account.email, request.getString("mac"), request.getString("name"), request.optString("details"));
    }

    /** Registers a sensor under an account and returns it as JSON. */
    public synchronized String addSensor(String email, String mac, String name, String details) throws JSONException {
        JSONObject sensor = new JSONObject().put("mac", mac).put("name", name).put("details", details);
        accounts.get(email).sensors.put(sensor);
        return sensor.toString();
    }

    private String location(String method, Account account, String body) {
        account.locations.add(body);
        return "";
    }
}
