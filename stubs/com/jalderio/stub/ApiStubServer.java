/*
 * Stand-in: the app's API server (the vendor's can't be had). A small HTTP server on a loopback port that
 * keeps users by device id (a new device is a free member; a paid level only through setUser, which only
 * tests call), answers expiry from class_expire and the clock, keeps notice, banners, red packets and nodes,
 * counts node reports and serves each user's SSR subscription.
 */
package com.jalderio.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiStubServer {
    public static final int FREE_LEVEL = 1;
    public static final long FREE_TIME_MS = 24L * 60 * 60 * 1000;
    public static final long FREE_TRANSFER = 1024L * 1024 * 1024;
    public static final long PAID_TRANSFER = 1024L * FREE_TRANSFER;

    private static final int OK = 1;
    private static final int FAIL = 0;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "api-stub");
        thread.setDaemon(true);
        return thread;
    });
    private final Gson gson = new Gson();

    private final Map<String, User> usersByDevice = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, User> usersBySub = new HashMap<>();
    private final List<Node> nodes = new ArrayList<>();
    private final List<Map<String, Object>> banners = new ArrayList<>();
    private final Map<String, Integer> reports = new HashMap<>();
    private final Set<String> failingPaths = new HashSet<>();
    private int nodesVersion;
    private int nextId = 10001;
    private int nextPacketId = 1;
    private String notice = "欢迎使用，祝您使用愉快。";
    private int versionCode = 1;
    private boolean forceUpdate;

    private static class User {
        int id;
        String deviceId;
        int vipLevel = FREE_LEVEL;
        long regTime;
        long classExpire;
        long transfer = FREE_TRANSFER;
        String subToken;
        int seenNodesVersion = -1;
        final List<Map<String, Object>> redPackets = new ArrayList<>();
    }

    private static class Node {
        int id;
        String name;
        String host;
        int port;
        int nodeClass;
        String password;
        long heartbeat;
        long rtts;
    }

    private ApiStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on a free loopback port. */
    public static ApiStubServer start() {
        try {
            ApiStubServer stub = new ApiStubServer();
            stub.server.start();
            Map<String, Object> banner = new LinkedHashMap<>();
            banner.put("type", 4);
            banner.put("navigation", 0);
            banner.put("title", "使用教程");
            banner.put("url", stub.baseUrl() + "page/help");
            stub.banners.add(banner);
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Sets a device's member level and expiry (tests only: a paid level is never granted otherwise). */
    public synchronized void setUser(String deviceId, int vipLevel, long classExpireMillis) {
        User user = user(deviceId);
        user.vipLevel = vipLevel;
        user.classExpire = classExpireMillis;
        user.transfer = vipLevel > FREE_LEVEL ? PAID_TRANSFER : FREE_TRANSFER;
    }

    /** Adds a node (a loopback listener a test opened) and returns its id; its round trip is measured now. */
    public synchronized int addNode(String name, String host, int port, int nodeClass) {
        Node node = new Node();
        node.id = nodes.size() + 1;
        node.name = name;
        node.host = host;
        node.port = port;
        node.nodeClass = nodeClass;
        node.password = UUID.randomUUID().toString().substring(0, 8);
        node.heartbeat = System.currentTimeMillis() / 1000;
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 1000);
            node.rtts = (System.nanoTime() - started) / 1_000_000;
        } catch (IOException e) {
            node.rtts = 9999;
        }
        nodes.add(node);
        nodesVersion++;
        return node.id;
    }

    /** How many reports of a kind arrived: "nodeStart", "nodeSuccess", "nodeEnd", "checkUse". */
    public synchronized int reportCount(String kind) {
        Integer count = reports.get(kind);
        return count == null ? 0 : count;
    }

    public synchronized void setNotice(String content) {
        notice = content;
    }

    /** The newest app version the config names, and whether it must be installed. */
    public synchronized void setConfigVersion(int code, boolean force) {
        versionCode = code;
        forceUpdate = force;
    }

    /** Gives a device a red packet that waits to be taken (state 0). */
    public synchronized void addRedPacket(String deviceId, int amount) {
        Map<String, Object> packet = new LinkedHashMap<>();
        packet.put("id", nextPacketId++);
        packet.put("amount", amount);
        packet.put("state", 0);
        user(deviceId).redPackets.add(packet);
    }

    /** Makes a path (e.g. "/api/user/info") answer HTTP 500. */
    public void failPath(String path) {
        failPath(path, true);
    }

    public synchronized void failPath(String path, boolean failing) {
        if (failing) failingPaths.add(path); else failingPaths.remove(path);
    }

    private User user(String deviceId) {
        User user = usersByDevice.get(deviceId);
        if (user == null) {
            user = new User();
            user.id = nextId++;
            user.deviceId = deviceId;
            user.regTime = System.currentTimeMillis();
            user.classExpire = user.regTime + FREE_TIME_MS;
            user.subToken = UUID.randomUUID().toString().replace("-", "");
            usersByDevice.put(deviceId, user);
            usersBySub.put(user.subToken, user);
        }
        return user;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            synchronized (this) {
                if (failingPaths.contains(path)) {
                    send(exchange, 500, "text/plain", "error");
                } else if (path.startsWith("/sub/")) {
                    User user = usersBySub.get(path.substring(5));
                    if (user == null) {
                        send(exchange, 404, "text/plain", "");
                    } else {
                        user.seenNodesVersion = nodesVersion;
                        send(exchange, 200, "text/plain", subscription(user));
                    }
                } else if (path.equals("/page/help")) {
                    send(exchange, 200, "text/html; charset=utf-8", "<html><body><h1>使用教程</h1></body></html>");
                } else if (path.startsWith("/api/")) {
                    Object[] answer = api(exchange, path.substring(5), params);
                    Map<String, Object> body = new LinkedHashMap<>();
                    body.put("code", answer[0]);
                    body.put("msg", answer[1]);
                    body.put("data", answer[2]);
                    send(exchange, 200, "application/json; charset=utf-8", gson.toJson(body));
                } else {
                    send(exchange, 404, "text/plain", "");
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Answers one API call as {code, msg, data}. */
    private Object[] api(HttpExchange exchange, String call, Map<String, String> params) {
        switch (call) {
            case "config": {
                Map<String, Object> config = new LinkedHashMap<>();
                config.put("urls", Collections.singletonList(baseUrl()));
                config.put("version_code", versionCode);
                config.put("force_update", forceUpdate);
                config.put("ad_link", "");
                return ok(config);
            }
            case "notice": {
                return ok(Collections.singletonMap("content", notice));
            }
            case "login": {
                String deviceId = params.get("device_id");
                if (deviceId == null || deviceId.isEmpty()) return fail("缺少设备号");
                User user = user(deviceId);
                String token = UUID.randomUUID().toString().replace("-", "");
                usersByToken.put(token, user);
                exchange.getResponseHeaders().add("Set-Cookie", "token=" + token + "; Path=/; HttpOnly");
                return ok(Collections.singletonMap("id", user.id));
            }
            case "banner": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> banner : banners) {
                    if (String.valueOf(banner.get("type")).equals(params.get("type"))) list.add(banner);
                }
                return ok(list);
            }
            case "node/check_use": {
                User user = usersByDevice.get(params.get("device_id"));
                count("checkUse");
                if (user == null) return fail("用户不存在");
                if (user.classExpire <= System.currentTimeMillis() || user.transfer <= 0) return fail("会员已到期");
                return ok(null);
            }
            case "node/start":
            case "node/success":
            case "node/end": {
                User user = usersByDevice.get(params.get("device_id"));
                if (user == null || node(params.get("node_id")) == null) return fail("节点或用户不存在");
                String kind = call.substring(5);
                count("node" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
                return ok(null);
            }
        }
        User user = usersByToken.get(cookie(exchange, "token"));
        if (user == null) return fail("未登录");
        switch (call) {
            case "user/info":
                return ok(userInfo(user));
            case "user/refresh_token":
                return ok(cookie(exchange, "token"));
            case "user/red_packets": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> packet : user.redPackets) {
                    if (String.valueOf(packet.get("state")).equals(params.get("state"))) list.add(packet);
                }
                return ok(list);
            }
            case "user/check_link": {
                Node node = node(params.get("node_id"));
                if (node == null) return fail("节点不存在");
                if (node.nodeClass > user.vipLevel) return fail("线路等级不足");
                Map<String, Object> check = new LinkedHashMap<>();
                check.put("is_expire", user.classExpire <= System.currentTimeMillis());
                check.put("need_time", user.seenNodesVersion == nodesVersion ? 0 : 1);
                return ok(check);
            }
        }
        return fail("未知接口");
    }

    private Map<String, Object> userInfo(User user) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", user.id);
        info.put("vip_level", user.vipLevel);
        info.put("class_expire", date(user.classExpire));
        info.put("reg_date", date(user.regTime));
        info.put("availableTransfer", user.transfer);
        info.put("subLink", Collections.singletonMap("ssr", baseUrl() + "sub/" + user.subToken));
        return info;
    }

    /** Two info entries, then one ssr:// link a node; the whole list base64 as subscriptions are. */
    private String subscription(User user) {
        StringBuilder list = new StringBuilder();
        String host = server.getAddress().getHostString();
        list.append(ssr(host, 1, "x", "剩余流量：" + String.format("%.1f", user.transfer / (double) FREE_TRANSFER) + "GB", null)).append('\n');
        list.append(ssr(host, 1, "x", "过期时间：" + date(user.classExpire), null)).append('\n');
        for (Node node : nodes) {
            list.append(ssr(node.host, node.port, node.password, node.name, node)).append('\n');
        }
        return Base64.getEncoder().encodeToString(list.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A ShadowsocksR link: host:port:protocol:method:obfs:b64(password)/?params, each b64, the whole b64. */
    private static String ssr(String host, int port, String password, String remarks, Node node) {
        StringBuilder body = new StringBuilder(host + ":" + port + ":origin:aes-256-cfb:plain:" + b64(password)
                + "/?obfsparam=" + b64("") + "&protoparam=" + b64("") + "&remarks=" + b64(remarks));
        if (node != null) {
            body.append("&node_id=").append(b64(String.valueOf(node.id)))
                    .append("&node_class=").append(b64(String.valueOf(node.nodeClass)))
                    .append("&node_heartbeat=").append(b64(String.valueOf(node.heartbeat)))
                    .append("&rtts=").append(b64(String.valueOf(node.rtts)));
        }
        return "ssr://" + b64(body.toString());
    }

    private static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private Node node(String id) {
        for (Node node : nodes) {
            if (String.valueOf(node.id).equals(id)) return node;
        }
        return null;
    }

    private void count(String kind) {
        reports.put(kind, reportCount(kind) + 1);
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static Object[] ok(Object data) {
        return new Object[]{OK, "success", data};
    }

    private static Object[] fail(String msg) {
        return new Object[]{FAIL, msg, null};
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) return parts[1];
            }
        }
        return null;
    }

    /** Query and form parameters together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        parse(body.toString("UTF-8"), params);
        return params;
    }

    private static void parse(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], "UTF-8"),
                    parts.length == 2 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
