package dev.dev7.lib.v2ray;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import dev.dev7.lib.v2ray.core.XrayCoreStandIn;
import dev.dev7.lib.v2ray.model.V2rayConfigModel;
import dev.dev7.lib.v2ray.services.V2rayVPNService;
import dev.dev7.lib.v2ray.utils.V2rayConfigs;
import dev.dev7.lib.v2ray.utils.V2rayConstants;
import dev.dev7.lib.v2ray.utils.V2rayLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class V2rayController {
    private static int applicationIcon;
    private static int applicationIconActive;
    private static String applicationName = "VPN";
    private static Context registeredContext;

    public static void init(Context context, int iconRes, int iconActiveRes, String appName) {
        applicationIcon = iconRes;
        applicationIconActive = iconActiveRes;
        applicationName = appName;
    }

    public static void startV2ray(Context context, String remark, String config, String email, String routingRules, ArrayList<String> packages) {
        try {
            V2rayConfigModel model = new V2rayConfigModel();
            model.fullJsonConfig = getFullJson(config, routingRules);
            model.remark = remark;
            model.userEmail = email;
            model.applicationName = applicationName;
            model.applicationIcon = applicationIcon;
            model.applicationIconActive = applicationIconActive;
            model.blockedApplications = packages;
            V2rayConfigs.currentConfig = model;
            V2rayConfigs.saveConfigToStorage(context, model);
            V2rayLogger.append(context, "START: " + remark);
            ContextCompat.startForegroundService(context, new Intent(context, V2rayVPNService.class).putExtra("COMMAND", "START"));
        } catch (Exception e) {
            V2rayLogger.append(context, "ERROR: config rejected: " + e.getMessage());
        }
    }

    public static void stopV2ray(Context context) {
        XrayCoreStandIn.stop();
        context.startService(new Intent(context, V2rayVPNService.class).putExtra("COMMAND", "STOP"));
    }

    public static V2rayConstants.CONNECTION_STATES getConnectionState() {
        return V2rayConfigs.connectionState;
    }

    /** Keeps getConnectionState() current from the service's broadcasts; once per application. */
    public static void registerReceivers(Context context) {
        Context app = context.getApplicationContext();
        if (app == registeredContext) return;
        registeredContext = app;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra("STATE");
                if (state != null) V2rayConfigs.connectionState = V2rayConstants.CONNECTION_STATES.valueOf(state);
            }
        };
        IntentFilter filter = new IntentFilter(V2rayConstants.SERVICE_STATICS_INTENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    /** Milliseconds to reach the config's server through the core, negative on failure. */
    public static Long getV2rayServerDelay(String config) {
        try {
            return XrayCoreStandIn.measureDelay(getFullJson(config, null));
        } catch (Exception e) {
            return -1L;
        }
    }

    public static String getCoreVersion() {
        return XrayCoreStandIn.VERSION;
    }

    /** The core's full JSON: a JSON config as given, or a share link as one outbound; local inbounds and routing rules added. */
    private static String getFullJson(String config, String routingRules) throws Exception {
        String trimmed = config.trim();
        JSONObject full;
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            JSONObject json = trimmed.startsWith("[") ? new JSONArray(trimmed).getJSONObject(0) : new JSONObject(trimmed);
            full = json.has("outbounds") ? json : new JSONObject().put("outbounds", new JSONArray().put(json));
        } else {
            full = new JSONObject().put("log", new JSONObject().put("loglevel", "warning"))
                    .put("outbounds", new JSONArray().put(linkToOutbound(trimmed))
                            .put(new JSONObject().put("tag", "direct").put("protocol", "freedom")));
        }
        full.put("inbounds", new JSONArray()
                .put(new JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", 10808).put("protocol", "socks")
                        .put("settings", new JSONObject().put("udp", true)))
                .put(new JSONObject().put("tag", "http").put("listen", "127.0.0.1").put("port", 10809).put("protocol", "http")));
        if (routingRules != null && !routingRules.trim().isEmpty()) {
            JSONArray rules = new JSONArray(routingRules.trim());
            JSONObject routing = full.optJSONObject("routing");
            if (routing == null) full.put("routing", routing = new JSONObject().put("domainStrategy", "IPIfNonMatch"));
            JSONArray old = routing.optJSONArray("rules");
            for (int i = 0; old != null && i < old.length(); i++) rules.put(old.get(i));
            routing.put("rules", rules);
        }
        return full.toString();
    }

    private static JSONObject linkToOutbound(String link) throws Exception {
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        JSONObject out = new JSONObject().put("tag", "proxy");
        String address = uri.getHost();
        int port = uri.getPort();
        String user = uri.getUserInfo() == null ? "" : Uri.decode(uri.getUserInfo());
        // Stream parameters as the link's query names them.
        JSONObject q = new JSONObject();
        for (String key : uri.getQueryParameterNames()) q.put(key, uri.getQueryParameter(key));
        switch (scheme) {
            case "vmess": {
                JSONObject v = new JSONObject(decodeBase64(link.substring("vmess://".length()).split("#")[0]));
                address = v.getString("add");
                port = v.getInt("port");
                q.put("type", v.optString("net", "tcp")).put("security", v.optString("tls"))
                        .put("sni", v.optString("sni")).put("fp", v.optString("fp"))
                        .put("host", v.optString("host")).put("path", v.optString("path"));
                out.put("protocol", "vmess").put("settings", vnext(address, port, new JSONObject()
                        .put("id", v.getString("id")).put("alterId", v.optInt("aid")).put("security", v.optString("scy", "auto"))));
                break;
            }
            case "vless":
                out.put("protocol", "vless").put("settings", vnext(address, port, new JSONObject()
                        .put("id", user).put("encryption", q.optString("encryption", "none")).put("flow", q.optString("flow"))));
                break;
            case "trojan":
                out.put("protocol", "trojan").put("settings", servers(new JSONObject()
                        .put("address", address).put("port", port).put("password", user)));
                break;
            case "ss": {
                String body = link.substring("ss://".length()).split("#")[0].split("\\?")[0];
                if (!body.contains("@")) body = decodeBase64(body);
                int at = body.lastIndexOf('@');
                String credentials = body.substring(0, at);
                if (!credentials.contains(":")) credentials = decodeBase64(credentials);
                String[] hostPort = body.substring(at + 1).split(":");
                address = hostPort[0];
                port = Integer.parseInt(hostPort[1].replace("/", ""));
                int colon = credentials.indexOf(':');
                out.put("protocol", "shadowsocks").put("settings", servers(new JSONObject().put("address", address).put("port", port)
                        .put("method", credentials.substring(0, colon)).put("password", credentials.substring(colon + 1))));
                break;
            }
            case "hysteria2":
            case "hy2":
                out.put("protocol", "hysteria2").put("settings", servers(new JSONObject()
                        .put("address", address).put("port", port).put("password", user)));
                if (!q.optString("obfs").isEmpty()) {
                    out.put("obfs", new JSONObject().put("type", q.getString("obfs")).put("password", q.optString("obfs-password")));
                }
                q.put("security", "tls").put("type", "hysteria2");
                break;
            default:
                throw new IllegalArgumentException("unsupported link: " + scheme);
        }
        if (address == null || port <= 0) throw new IllegalArgumentException("no server address");
        return out.put("streamSettings", streamSettings(q));
    }

    private static JSONObject streamSettings(JSONObject q) throws Exception {
        String network = q.optString("type", "tcp").isEmpty() ? "tcp" : q.optString("type", "tcp");
        JSONObject stream = new JSONObject().put("network", network);
        String security = q.optString("security");
        if (security.equals("tls") || security.equals("reality")) {
            JSONObject tls = new JSONObject().put("serverName", q.optString("sni")).put("fingerprint", q.optString("fp"));
            if (security.equals("reality")) {
                tls.put("publicKey", q.optString("pbk")).put("shortId", q.optString("sid")).put("spiderX", q.optString("spx"));
            } else if (!q.optString("alpn").isEmpty()) {
                tls.put("alpn", new JSONArray().put(q.getString("alpn")));
            }
            stream.put("security", security).put(security + "Settings", tls);
        }
        if (network.equals("grpc")) {
            stream.put("grpcSettings", new JSONObject().put("serviceName", q.optString("serviceName")));
        } else if (!network.equals("tcp") && !network.equals("hysteria2")) {
            stream.put(network + "Settings", new JSONObject().put("path", q.optString("path", "/"))
                    .put("headers", new JSONObject().put("Host", q.optString("host"))));
        }
        return stream;
    }

    private static JSONObject vnext(String address, int port, JSONObject user) throws Exception {
        return new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                .put("address", address).put("port", port).put("users", new JSONArray().put(user))));
    }

    private static JSONObject servers(JSONObject server) throws Exception {
        return new JSONObject().put("servers", new JSONArray().put(server));
    }

    private static String decodeBase64(String text) {
        String normal = text.trim().replace('-', '+').replace('_', '/');
        return new String(Base64.decode(normal, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
