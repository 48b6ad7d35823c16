/*
 * Stand-in for the outside servers the app talks to, which can't be reached here: the VPN panel and
 * its subscription links, api4.ipify.org, ipwho.is, api.github.com, oauth2.googleapis.com and
 * fcm.googleapis.com. One HTTPS server on 127.0.0.1:443 (runs map those names to it with
 * -Djdk.net.hosts.file=stubs/hosts and trust its certificate), answering by the Host header from
 * the data file that the system property "standin.data" names (stubs/stand-in-data.json).
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** What the servers answer from; tests may change it. */
    public static JSONObject data;
    /** Every message the FCM stand-in accepted, oldest first. */
    public static final List<JSONObject> fcmMessages = Collections.synchronizedList(new ArrayList<>());
    private static final Set<String> issuedTokens = Collections.synchronizedSet(new HashSet<>());
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data", "stubs/stand-in-data.json"))), StandardCharsets.UTF_8));
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        });
        server.start();
    }

    private static void handle(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
        switch (host) {
            case "api4.ipify.org":
                // Always JSON with the caller's address, here a loopback one, whatever the query;
                // ipify answers plain text unless format=json is asked for.
                send(exchange, 200, new JSONObject().put("ip", exchange.getRemoteAddress().getAddress().getHostAddress()).toString());
                return;
            case "ipwho.is": {
                // An empty path looks up "" instead of the caller's own address as ipwho.is does,
                // and any IP absent from the data answers as a reserved range.
                String ip = path.substring(1);
                JSONObject record = data.getJSONObject("ipwhois").optJSONObject(ip);
                send(exchange, 200, (record == null ? new JSONObject().put("success", false).put("message", "Reserved range")
                        : new JSONObject(record.toString()).put("ip", ip).put("success", true)).toString());
                return;
            }
            case "api.github.com":
                if (path.matches("/repos/[^/]+/[^/]+/releases")) {
                    send(exchange, 200, data.getJSONArray("releases").toString());
                    return;
                }
                JSONArray releases = data.getJSONArray("releases");
                for (int r = 0; r < releases.length(); r++) {
                    JSONArray assets = releases.getJSONObject(r).getJSONArray("assets");
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject a = assets.getJSONObject(i);
                        // Both asset urls answer the text "APK " plus the asset name; GitHub
                        // instead redirects to the file, and its API url gives JSON metadata
                        // unless octet-stream is asked for.
                        if (a.getString("browser_download_url").endsWith(path) || a.getString("url").endsWith(path)) {
                            send(exchange, 200, "APK " + a.getString("name"));
                            return;
                        }
                    }
                }
                send(exchange, 404, "{\"message\":\"Not Found\"}");
                return;
            case "oauth2.googleapis.com": {
                String grant = "", assertion = "";
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                    if (kv[0].equals("grant_type")) grant = value;
                    if (kv[0].equals("assertion")) assertion = value;
                }
                // Any non-empty assertion is accepted unchecked, where Google verifies the signed
                // JWT; tokens stay valid for the whole process despite the stated expires_in.
                if (!path.equals("/token") || !grant.equals("urn:ietf:params:oauth:grant-type:jwt-bearer") || assertion.isEmpty()) {
                    send(exchange, 400, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                String token = "ya29.standin-" + UUID.randomUUID();
                issuedTokens.add(token);
                send(exchange, 200, new JSONObject().put("access_token", token).put("expires_in", 3600).put("token_type", "Bearer").toString());
                return;
            }
            case "fcm.googleapis.com": {
                if (!issuedTokens.contains(bearer)) {
                    send(exchange, 401, "{\"error\":{\"status\":\"UNAUTHENTICATED\"}}");
                    return;
                }
                JSONObject message = new JSONObject(body).optJSONObject("message");
                JSONObject notification = message == null ? null : message.optJSONObject("notification");
                // Data-only messages and condition targets, which FCM accepts, get 400 here, and
                // the project id in the path is not checked.
                if (!path.matches("/v1/projects/[^/]+/messages:send") || notification == null
                        || (message.optString("topic").isEmpty() && message.optString("token").isEmpty())
                        || notification.optString("title").isEmpty() || notification.optString("body").isEmpty()) {
                    send(exchange, 400, "{\"error\":{\"status\":\"INVALID_ARGUMENT\"}}");
                    return;
                }
                fcmMessages.add(message);
                // The name comes from the running count: "/v1/projects/demo/messages:send" as the
                // third accepted message gives "projects/demo/messages/3", where FCM returns its
                // own message id.
                send(exchange, 200, new JSONObject().put("name", path.substring(4, path.indexOf("/messages")) + "/messages/" + fcmMessages.size()).toString());
                return;
            }
            default:
                panel(exchange, path, bearer);
        }
    }

    /** The VPN panel: its API with the api token as Bearer, and the subscription links by subId. */
    private static void panel(HttpExchange exchange, String path, String bearer) throws Exception {
        JSONObject panel = data.getJSONObject("panel");
        JSONArray clients = panel.getJSONArray("clients");
        if (path.startsWith("/panel/api/")) {
            if (!bearer.equals(panel.getString("api_token"))) {
                send(exchange, 401, "{\"success\":false,\"msg\":\"unauthorized\"}");
                return;
            }
            JSONArray obj = new JSONArray();
            if (path.equals("/panel/api/setting/all") && exchange.getRequestMethod().equals("POST")) {
                for (String key : new String[]{"subDomain", "subPort", "subPath"}) obj.put(new JSONObject().put("key", key).put("value", panel.get(key)));
            } else if (path.equals("/panel/api/clients/list")) {
                for (int i = 0; i < clients.length(); i++) {
                    JSONObject client = clients.getJSONObject(i);
                    obj.put(new JSONObject().put("email", client.get("email")).put("subId", client.get("subId")).put("remark", client.optString("remark")));
                }
            } else {
                send(exchange, 404, "{\"success\":false}");
                return;
            }
            send(exchange, 200, new JSONObject().put("success", true).put("obj", obj).toString());
            return;
        }
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.getJSONObject(i);
            if (path.equals(panel.getString("subPath") + client.getString("subId"))) {
                List<String> links = new ArrayList<>();
                for (int l = 0; l < client.getJSONArray("links").length(); l++) links.add(client.getJSONArray("links").getString(l));
                Base64.Encoder b64 = Base64.getEncoder();
                exchange.getResponseHeaders().add("subscription-userinfo", "upload=" + client.getLong("upload") + "; download="
                        + client.getLong("download") + "; total=" + client.getLong("total") + "; expire=" + client.getLong("expire"));
                exchange.getResponseHeaders().add("profile-title", "base64:" + b64.encodeToString(client.getString("profileTitle").getBytes(StandardCharsets.UTF_8)));
                exchange.getResponseHeaders().add("announce", "base64:" + b64.encodeToString(client.getString("announce").getBytes(StandardCharsets.UTF_8)));
                send(exchange, 200, b64.encodeToString(String.join("\n", links).getBytes(StandardCharsets.UTF_8)));
                return;
            }
        }
        send(exchange, 404, "Not Found");
    }

    private static void send(HttpExchange exchange, int code, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
