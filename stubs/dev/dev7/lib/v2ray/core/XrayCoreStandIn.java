/*
 * Stand-in for the Xray core, a native engine that can't be had here. It opens the JSON's local
 * inbounds: an "http" inbound answers CONNECT and plain proxy requests, a "socks" inbound SOCKS5
 * CONNECT; both relay straight to the target (no outbound protocol is spoken) and count the bytes.
 * measureDelay opens a TCP connection to the first outbound's server.
 */
package dev.dev7.lib.v2ray.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class XrayCoreStandIn {
    public static final String VERSION = "Xray-core stand-in 1.0";
    private static final List<ServerSocket> inbounds = new ArrayList<>();
    private static final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private static final AtomicLong uplink = new AtomicLong();
    private static final AtomicLong downlink = new AtomicLong();

    public static synchronized void start(String json) throws Exception {
        stop();
        uplink.set(0);
        downlink.set(0);
        JSONArray list = new JSONObject(json).getJSONArray("inbounds");
        for (int i = 0; i < list.length(); i++) {
            JSONObject inbound = list.getJSONObject(i);
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            inbounds.add(server);
            server.bind(new InetSocketAddress(InetAddress.getByName(inbound.optString("listen", "127.0.0.1")), inbound.getInt("port")));
            // An inbound whose protocol is anything but "socks" is served as an HTTP proxy, and
            // only listen, port and protocol are read, so accounts and other settings that Xray
            // would apply are ignored.
            boolean socks = inbound.optString("protocol").equals("socks");
            new Thread(() -> accept(server, socks), "core-inbound-" + inbound.getInt("port")).start();
        }
    }

    public static synchronized void stop() {
        for (ServerSocket server : inbounds) {
            try {
                server.close();
            } catch (Exception ignored) {
            }
        }
        inbounds.clear();
        for (Socket socket : connections) close(socket);
    }

    public static long getUplink() {
        return uplink.get();
    }

    public static long getDownlink() {
        return downlink.get();
    }

    /** Milliseconds to open a TCP connection to the first outbound's server, -1 on failure. */
    public static long measureDelay(String json) {
        try {
            JSONObject settings = new JSONObject(json).getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings");
            JSONArray servers = settings.has("vnext") ? settings.getJSONArray("vnext") : settings.getJSONArray("servers");
            JSONObject server = servers.getJSONObject(0);
            long start = System.currentTimeMillis();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), 3000);
            }
            return System.currentTimeMillis() - start;
        } catch (Exception e) {
            return -1;
        }
    }

    private static void accept(ServerSocket server, boolean socks) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                connections.add(client);
                new Thread(() -> {
                    try {
                        if (socks) socks(client); else http(client);
                    } catch (Exception e) {
                        close(client);
                    }
                }).start();
            } catch (Exception ignored) {
            }
        }
    }

    private static void http(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        String head = readHead(in);
        String[] request = head.split("\r\n")[0].split(" ");
        if (request[0].equals("CONNECT")) {
            String[] target = request[1].split(":");
            Socket remote = new Socket(target[0], Integer.parseInt(target[1]));
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            relay(client, remote, new byte[0]);
            return;
        }
        URI uri = new URI(request[1]);
        Socket remote = new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort());
        StringBuilder forward = new StringBuilder(request[0] + " " + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " " + request[2] + "\r\n");
        for (String line : head.substring(head.indexOf("\r\n") + 2).split("\r\n")) {
            if (!line.isEmpty() && !line.toLowerCase().startsWith("proxy-")) forward.append(line).append("\r\n");
        }
        relay(client, remote, forward.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void socks(Socket client) throws Exception {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        // The offered methods are read and dropped and no-auth is always chosen, so a socks
        // inbound never asks for a password as Xray's can.
        in.readFully(new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0]);
        out.write(new byte[]{5, 0});
        byte[] header = new byte[4];
        // The command byte is not checked, so every request, UDP ASSOCIATE included, is relayed as
        // a TCP CONNECT, while Xray's socks inbound can relay UDP.
        in.readFully(header);
        String host;
        if (header[3] == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            host = new String(name, StandardCharsets.US_ASCII);
        } else {
            byte[] address = new byte[header[3] == 4 ? 16 : 4];
            in.readFully(address);
            host = InetAddress.getByAddress(address).getHostAddress();
        }
        Socket remote = new Socket(host, in.readUnsignedShort());
        out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        relay(client, remote, new byte[0]);
    }

    private static String readHead(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString("ISO-8859-1");
            if (text.endsWith("\r\n\r\n")) return text;
        }
        throw new IllegalStateException("connection closed");
    }

    private static void relay(Socket client, Socket remote, byte[] first) throws Exception {
        remote.getOutputStream().write(first);
        uplink.addAndGet(first.length);
        new Thread(() -> copy(client, remote, uplink)).start();
        copy(remote, client, downlink);
    }

    private static void copy(Socket from, Socket to, AtomicLong counter) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                to.getOutputStream().write(buffer, 0, n);
                counter.addAndGet(n);
            }
        } catch (Exception ignored) {
        }
        close(from);
        close(to);
    }

    private static void close(Socket socket) {
        connections.remove(socket);
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }
}
