// The app's replacement server (a stand-in), written from the app's calls: frame, routing, cookies, replies and test seeding.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * HTTP server on 127.0.0.1 answering the app's API (shared/design/SERVER-API.md) from in-memory
 * state. Start it with {@link #start(int)}; tests seed it with the add/follow methods below, which
 * change the same state the HTTP calls do.
 */
public class StubServer implements HttpHandler {
    public static final String SESSION_COOKIE = "session_id";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    final State state;
    private final AccountHandler account;
    private final NodeHandler nodes;
    private final FeedHandler feeds;

    private StubServer(int port) throws IOException {
        state = new State();
        account = new AccountHandler(state);
        nodes = new NodeHandler(state);
        feeds = new FeedHandler(state);
        // the picture of a user group in permission lists: a plain blue square with a white disc
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3366cc));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(16, 16, 32, 32);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        userGroupPng = png.toByteArray();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.setExecutor(executor);
    }

    final byte[] userGroupPng;

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseUrl());
    }

    /** A data file: a class path resource under stubserver/, else stubs/server/data/stubserver/ from here. */
    static InputStream openData(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name);
        if (in != null) return in;
        File file = new File("stubs/server/data/stubserver/" + name);
        return file.isFile() ? new FileInputStream(file) : null;
    }

    // ---- seeding and inspection for tests (same state as the HTTP calls) ----

    /** A user who can log in with userName (or email) and password; returns the uuid. */
    public synchronized String addUser(String userName, String password, String email, String displayName) {
        return state.addUser(userName, password, email, displayName).uuid;
    }

    /** A session for the user: the cookie value to send as "session_id=<value>". */
    public synchronized String logIn(String uuid) {
        return state.startSession(state.users.get(uuid));
    }

    public synchronized String addPod(String ownerUuid, String title, boolean isPublic) {
        State.Node pod = state.addNode(null, ownerUuid, "POD", title, null);
        pod.isPublic = isPublic;
        return pod.scid;
    }

    /** A child of a pod or folder; type is one of FOLDER PHOTO VIDEO AUDIO PDF FILE FEED LINK HTML. */
    public synchronized String addNode(String parentScid, String ownerUuid, String type, String title, String contentUrl) {
        State.Node parent = state.nodes.get(parentScid);
        if (parent == null || !parent.isContainer()) throw new IllegalArgumentException("No pod or folder " + parentScid);
        return state.addNode(parent, ownerUuid, type, title, contentUrl).scid;
    }

    /** The user's access to the pod, as the app's levels: 100 view, 200 list, 300 edit. */
    public synchronized void setMember(String podScid, String userUuid, int level) {
        state.nodes.get(podScid).permissions.put(userUuid, level);
    }

    /** A child holding a stored file, as an upload makes it: content_url serves the bytes with the type (none when null). */
    public synchronized String addFileNode(String parentScid, String ownerUuid, String type, String fileName, String contentType, byte[] bytes) {
        State.Node node = state.nodes.get(addNode(parentScid, ownerUuid, type, fileName, null));
        node.contentUrl = state.storeFile(bytes, contentType, fileName);
        node.originalFilename = fileName;
        node.filesize = bytes.length;
        return node.scid;
    }

    public synchronized void followPod(String userUuid, String podScid, boolean follow) {
        state.followPod(state.users.get(userUuid), state.nodes.get(podScid), follow);
    }

    public synchronized void followUser(String followerUuid, String followedUuid, boolean follow) {
        state.followUser(state.users.get(followerUuid), state.users.get(followedUuid), follow);
    }

    /** Returns the comment's path, e.g. /comments/12 (its DELETE URL without the base). */
    public synchronized String addComment(String scid, String userUuid, String body) {
        return "/comments/" + state.addComment(state.nodes.get(scid), state.users.get(userUuid), body).id;
    }

    /** The node as viewerUuid (may be null) would get it at depth 1; null when there is none. */
    public synchronized String getNodeJson(String scid, String viewerUuid) {
        State.Node node = state.nodes.get(scid);
        return node == null ? null : Json.write(state.nodeJson(node, viewerUuid, getBaseUrl(), 1));
    }

    public synchronized String getUserJson(String uuid, String viewerUuid) {
        State.User user = state.users.get(uuid);
        return user == null ? null : Json.write(state.userJson(user, viewerUuid));
    }

    /** The reports received, oldest first, each as JSON: kind (user, node, comment), id, reporter, reason, comment. */
    public synchronized List<String> getReviewRequests() {
        List<String> reports = new ArrayList<String>();
        for (Map<String, Object> report : state.reviewRequests) reports.add(Json.write(report));
        return reports;
    }

    /** Paths of the push packets made for the user, oldest first, e.g. /notifications/7. */
    public synchronized List<String> getNotificationPaths(String recipientUuid) {
        List<String> paths = new ArrayList<String>();
        for (State.Notice notice : state.notices) {
            if (notice.recipient.equals(recipientUuid)) paths.add("/notifications/" + notice.id);
        }
        return paths;
    }

    /** The next call of this method to this path (e.g. "DELETE", "/n/12/_/image") fails with 500, as a server fault would. */
    public synchronized void failNext(String method, String path) {
        failing = method + " " + path;
    }

    private String failing = null;

    /** A push packet of any type (e.g. one the app does not know) for the user; returns its path. */
    public synchronized String addNotification(String recipientUuid, String type, String actorUuid, String scid) {
        state.push(recipientUuid, type, actorUuid, scid);
        return "/notifications/" + state.notices.get(state.notices.size() - 1).id;
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange, this);
            synchronized (this) {
                call.user = state.users.get(state.sessions.get(call.cookie(SESSION_COOKIE)));
                if ((call.method + " " + exchange.getRequestURI().getPath()).equals(failing)) {
                    failing = null;
                    call.error(500, "Server error");
                } else if (!account.handle(call) && !nodes.handle(call) && !feeds.handle(call)) {
                    call.error(404, "Not found: " + call.method + " " + exchange.getRequestURI().getPath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] bytes = Json.write(State.map("errors", errors(500, String.valueOf(e)))).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(500, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    static List<Object> errors(int code, String message) {
        List<Object> list = new ArrayList<Object>();
        list.add(State.map("code", code, "message", message));
        return list;
    }

    /** One request: its path, parameters, body and user, and the ways to answer it. */
    static class Call {
        final HttpExchange exchange;
        final StubServer server;
        final String method;
        final String[] seg;
        final Map<String, String> query;
        /** The JSON object, the form fields or the multipart "json" part. */
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        /** Multipart file parts by name: {filename, content type, bytes}. */
        final Map<String, Part> parts = new LinkedHashMap<String, Part>();
        /** e.g. http://127.0.0.1:8080, from the Host header. */
        final String base;
        State.User user;

        Call(HttpExchange exchange, StubServer server) throws IOException {
            this.exchange = exchange;
            this.server = server;
            method = exchange.getRequestMethod().toUpperCase();
            String path = exchange.getRequestURI().getPath();
            while (path.startsWith("/")) path = path.substring(1);
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            seg = path.isEmpty() ? new String[0] : path.split("/");
            query = new LinkedHashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), query);
            String host = exchange.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
            readBody();
        }

        static class Part {
            String fileName, contentType;
            byte[] bytes;
        }

        /** Repeated names: the last value wins. */
        private static void parseForm(String raw, Map<String, ?> into) throws UnsupportedEncodingException {
            if (raw == null || raw.isEmpty()) return;
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) into;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private void readBody() throws IOException {
            byte[] bytes = readAll(exchange.getRequestBody());
            if (bytes.length == 0) return;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = null;
            if (type != null && type.contains("boundary=")) {
                boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
                if (boundary.contains(";")) boundary = boundary.substring(0, boundary.indexOf(';'));
            } else if (bytes.length > 2 && bytes[0] == '-' && bytes[1] == '-') {
                int end = indexOf(bytes, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
                if (end > 2) boundary = new String(bytes, 2, end - 2, StandardCharsets.ISO_8859_1);
            }
            if (boundary != null) {
                readMultipart(bytes, boundary.trim());
                return;
            }
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (text.trim().startsWith("{")) body = Json.parseObject(text.trim());
            else parseForm(text.trim(), body);
        }

        private void readMultipart(byte[] bytes, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(bytes, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length;
                if (start + 1 < bytes.length && bytes[start] == '-' && bytes[start + 1] == '-') break;
                int headersEnd = indexOf(bytes, headEnd, start);
                int next = indexOf(bytes, delimiter, start);
                if (headersEnd < 0 || next < 0) break;
                String headers = new String(bytes, start, headersEnd - start, StandardCharsets.UTF_8);
                int dataStart = headersEnd + 4;
                int dataEnd = Math.max(dataStart, next - 2); // the CRLF before the delimiter
                Part part = new Part();
                part.bytes = java.util.Arrays.copyOfRange(bytes, dataStart, dataEnd);
                String name = headerParam(headers, "name");
                part.fileName = headerParam(headers, "filename");
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) part.contentType = line.substring(13).trim();
                }
                if ("json".equals(name)) body = Json.parseObject(new String(part.bytes, StandardCharsets.UTF_8).trim());
                else if (name != null) parts.put(name, part);
                at = next;
            }
        }

        private static String headerParam(String headers, String param) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        static int indexOf(byte[] bytes, byte[] what, int from) {
            outer:
            for (int i = from; i <= bytes.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) {
                    if (bytes[i + j] != what[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) out.write(buffer, 0, n);
            return out.toByteArray();
        }

        String cookie(String name) {
            List<String> headers = exchange.getRequestHeaders().get("Cookie");
            if (headers == null) return null;
            // plain "a=b; c=d" or RFC 2965 '$Version="1", a="b";$Path="/"' (java.net.CookieManager)
            for (String header : headers) {
                for (String pair : header.split("[;,]")) {
                    String[] kv = pair.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) return kv[1].replaceAll("^\"|\"$", "");
                }
            }
            return null;
        }

        /** method (null = any) and path, "*" matching any one segment. */
        boolean at(String method, String... pattern) {
            if (method != null && !method.equals(this.method)) return false;
            if (pattern.length != seg.length) return false;
            for (int i = 0; i < pattern.length; i++) {
                if (!"*".equals(pattern[i]) && !pattern[i].equals(seg[i])) return false;
            }
            return true;
        }

        String q(String name) {
            return query.get(name);
        }

        int qInt(String name, int fallback) {
            try {
                return Integer.parseInt(query.get(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        /** A body value as text (numbers and booleans too), or null. */
        String string(String name) {
            Object value = body.get(name);
            return value == null ? null : value.toString();
        }

        Boolean bool(String name) {
            String value = string(name);
            return value == null ? null : Boolean.valueOf(value.equals("true") || value.equals("1"));
        }

        Integer integer(String name) {
            Object value = body.get(name);
            if (value instanceof Number) return ((Number) value).intValue();
            try {
                return value == null ? null : Integer.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** The logged-in user, or null after answering 401. */
        State.User needUser() throws IOException {
            if (user == null) error(401, "Not logged in");
            return user;
        }

        String viewer() {
            return user == null ? null : user.uuid;
        }

        void ok(Map<String, Object> json) throws IOException {
            reply(200, json);
        }

        void reply(int status, Map<String, Object> json) throws IOException {
            send(status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
        }

        void error(int status, String message) throws IOException {
            reply(status, State.map("errors", errors(status, message)));
        }

        void send(int status, String contentType, byte[] bytes) throws IOException {
            if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }

        void setSession(String token) {
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
        }
    }
}
