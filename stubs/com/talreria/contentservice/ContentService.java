/*
 * Stand-in for the app's content service, which can't be had. A small HTTP server on localhost
 * that answers every request CachingResourceManager, NetworkMonitor and ServerUtilities make:
 * it serves the plist files of a content tree (the tree the build bundles as R.raw.data), hands
 * out instance and session ids, searches the lists, gives passkey-gated content (files stored
 * under the "_pk_<KEY>" suffix) only to requests whose pk= carries that key, makes and resolves
 * short URLs, and keeps the ratings, actions, tags, region reports, push registrations and
 * statistics it is sent in memory. Media and fonts are served from <root>/http/localhost/.
 *
 * Run alone: java -cp target/classes com.talreria.contentservice.ContentService [port] [root]
 */
package com.talreria.contentservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class ContentService implements HttpHandler {

    private static final String SERVICE = "/ContentService/";
    private static final String PK_SUFFIX = "_pk_";
    private static final String PLIST = "text/xml; charset=utf-8";
    private static final Pattern RATING = Pattern.compile("Content/([^/]+)/AddRating/(-?\\d+)");
    private static final Pattern STATS_REQ = Pattern.compile("req:\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern INSTANCE_PARAM = Pattern.compile("[?&]i=([^&]+)");

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final AtomicInteger shortCodes = new AtomicInteger();

    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<Integer>> ratings = new ConcurrentHashMap<>();
    private final List<Map<String, String>> actions = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, String>> tags = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> regions = new ConcurrentHashMap<>();
    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final List<String> stats = new CopyOnWriteArrayList<>();
    private final Map<String, String> shortUrls = new ConcurrentHashMap<>();

    /**
     * Binds to the loopback address (port 0 picks a free one) and starts serving contentRoot.
     */
    public ContentService(int port, File contentRoot) throws IOException {
        root = contentRoot;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File root = new File(args.length > 1 ? args[1] : "src/main/content");
        ContentService service = new ContentService(port, root);
        System.out.println("Content service at http://localhost:" + service.getPort() + SERVICE + " serving " + root.getAbsolutePath());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String instanceOf(String sessionHash) {
        return sessions.get(sessionHash);
    }

    public List<Integer> ratings(String cid) {
        List<Integer> list = ratings.get(cid);
        return list == null ? Collections.<Integer>emptyList() : list;
    }

    public List<Map<String, String>> actions() {
        return actions;
    }

    public Map<String, String> tags(String instanceId) {
        Map<String, String> map = tags.get(instanceId);
        return map == null ? Collections.<String, String>emptyMap() : map;
    }

    public List<Map<String, String>> regions(String playerId) {
        List<Map<String, String>> list = regions.get(playerId);
        return list == null ? Collections.<Map<String, String>>emptyList() : list;
    }

    /** The instance id a push registration id was registered for. */
    public String registration(String regId) {
        return registrations.get(regId);
    }

    /** The requests reported through OfflineApi/PostClientAnalytics, in arrival order. */
    public List<String> stats() {
        return stats;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.contains("..")) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(SERVICE)) {
                service(ex, path.substring(SERVICE.length()), query);
            } else if (path.equals("/OfflineApi/PostClientAnalytics")) {
                send(ex, 200, "text/plain; charset=utf-8", postStats(readBody(ex)).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/s/") && shortUrls.containsKey(path.substring(3))) {
                ex.getResponseHeaders().set("Location", shortUrls.get(path.substring(3)));
                send(ex, 302, null, new byte[0]);
            } else {
                sendFile(ex, new File(root, "http/localhost" + path));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void service(HttpExchange ex, String call, Map<String, List<String>> query) throws Exception {
        Matcher rating = RATING.matcher(call);
        if (call.equals("App/Instance")) {
            sendString(ex, newId());
        } else if (call.equals("App/Session")) {
            String hash = newId().replace("-", "");
            sessions.put(hash, String.valueOf(first(query, "i")));
            sendString(ex, hash);
        } else if (call.equals("Search/Content")) {
            send(ex, 200, PLIST, search(String.valueOf(first(query, "search")), passkeys(query)));
        } else if (call.equals("Short/Url")) {
            String code = Integer.toString(shortCodes.incrementAndGet(), 36);
            shortUrls.put(code, readBody(ex).trim());
            String host = ex.getRequestHeaders().getFirst("Host");
            sendString(ex, "http://" + (host == null ? "localhost:" + getPort() : host) + "/s/" + code);
        } else if (rating.matches()) {
            List<Integer> list = ratings.computeIfAbsent(rating.group(1), k -> new CopyOnWriteArrayList<Integer>());
            list.add(Integer.valueOf(rating.group(2)));
            double sum = 0;
            for (int r : list) {
                sum += r;
            }
            sendString(ex, String.valueOf(sum / list.size()));
        } else if (call.equals("Content/AddAction")) {
            actions.add(firstValues(query));
            sendString(ex, "OK");
        } else if (call.equals("Push/ChangeTags")) {
            Map<String, String> sent = firstValues(query);
            String instanceId = String.valueOf(sent.remove("i"));
            sent.keySet().removeAll(Arrays.asList("hash", "pk", "lat", "lng"));
            tags.computeIfAbsent(instanceId, k -> new ConcurrentHashMap<String, String>()).putAll(sent);
            sendString(ex, "OK");
        } else if (call.equals("Push/Register")) {
            registrations.put(String.valueOf(first(query, "regId")), String.valueOf(first(query, "i")));
            sendString(ex, "OK");
        } else if (call.startsWith("Player/MonitorPlayerRegion/")) {
            String player = call.substring("Player/MonitorPlayerRegion/".length());
            regions.computeIfAbsent(player, k -> new CopyOnWriteArrayList<Map<String, String>>()).add(firstValues(query));
            sendString(ex, "OK");
        } else {
            // Content files: a gated copy ("<name>_pk_<KEY>") wins when the request carries its
            // key; a gated file is never served under its own name.
            File file = call.contains(PK_SUFFIX) ? null : unlocked(new File(root, "ContentService/" + call), passkeys(query));
            if (file == null) {
                send(ex, 404, PLIST, ("<plist version=\"1.0\"><dict><key>ErrorCode</key><integer>404</integer>"
                        + "<key>ErrorMessage</key><string>Not found: " + escape(call) + "</string></dict></plist>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, PLIST, Files.readAllBytes(file.toPath()));
            }
        }
    }

    /**
     * The file a request with these passkeys may see: the first "_pk_<key>" copy it holds a key
     * for, else the plain file, else null.
     */
    private static File unlocked(File file, Set<String> passkeys) {
        for (String key : passkeys) {
            File gated = new File(file.getPath() + PK_SUFFIX + key);
            if (gated.isFile()) {
                return gated;
            }
        }
        return file.isFile() ? file : null;
    }

    /**
     * Searches the Title and Summary of every header of every list the passkeys let the caller
     * see, case-insensitively. Hits keep their group names; each cid is listed once.
     */
    private byte[] search(String text, Set<String> passkeys) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document out = builder.newDocument();
        Element plist = out.createElement("plist");
        plist.setAttribute("version", "1.0");
        out.appendChild(plist);
        Element dict = add(plist, "dict", null);
        add(dict, "key", "CategoryContent");
        Element groups = add(dict, "array", null);
        Map<String, Element> hitsByGroup = new LinkedHashMap<>();
        Set<String> cids = new HashSet<>();
        String needle = text.toLowerCase();

        File[] lists = new File(root, "ContentService/ContentList").listFiles();
        if (lists != null) {
            Arrays.sort(lists);
            for (File list : lists) {
                int pk = list.getName().indexOf(PK_SUFFIX);
                if (!list.isFile() || (pk >= 0 && !passkeys.contains(list.getName().substring(pk + PK_SUFFIX.length())))) {
                    continue;
                }
                Element top = firstElement(builder.parse(list).getDocumentElement());
                for (Element group : elements(value(top, "CategoryContent"))) {
                    for (Element header : elements(value(group, "Headers"))) {
                        String cid = text(value(header, "Cid"));
                        String found = (text(value(header, "Title")) + "\n" + text(value(header, "Summary"))).toLowerCase();
                        if (!found.contains(needle) || !cids.add(cid)) {
                            continue;
                        }
                        String name = text(value(group, "Name"));
                        Element headers = hitsByGroup.get(name);
                        if (headers == null) {
                            Element hitGroup = add(groups, "dict", null);
                            add(hitGroup, "key", "Name");
                            add(hitGroup, "string", name);
                            add(hitGroup, "key", "Headers");
                            headers = add(hitGroup, "array", null);
                            hitsByGroup.put(name, headers);
                        }
                        headers.appendChild(out.importNode(header, true));
                    }
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(out), new StreamResult(bytes));
        return bytes.toByteArray();
    }

    /**
     * Records the reported requests and answers with their instance id, or a new one when they
     * were made before the app had one.
     */
    private String postStats(String body) {
        String instanceId = null;
        Matcher m = STATS_REQ.matcher(body);
        while (m.find()) {
            String req = m.group(1).replaceAll("\\\\(.)", "$1");
            stats.add(req);
            Matcher i = INSTANCE_PARAM.matcher(req);
            if (instanceId == null && i.find() && !i.group(1).equals("OFFLINE_INSTANCE_ID_NEEDED") && !i.group(1).equals("null")) {
                instanceId = i.group(1);
            }
        }
        return instanceId == null ? newId() : instanceId;
    }

    private void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("ETag", etag(body));
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(ex, 200, type == null ? "application/octet-stream" : type, body);
    }

    /** The quoted MD5 of the content, as index.plist lists it. */
    static String etag(byte[] content) throws IOException {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private void sendString(HttpExchange ex, String value) throws IOException {
        send(ex, 200, PLIST, ("<plist version=\"1.0\"><string>" + escape(value) + "</string></plist>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Decoded parameters; pk is split on its commas before decoding, one value per key. */
    private static Map<String, List<String>> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String raw = eq < 0 ? "" : pair.substring(eq + 1);
            List<String> values = params.computeIfAbsent(name, k -> new ArrayList<String>());
            for (String value : name.equals("pk") ? raw.split(",") : new String[]{raw}) {
                values.add(URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Map<String, String> firstValues(Map<String, List<String>> query) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : query.entrySet()) {
            map.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        return map;
    }

    private static Set<String> passkeys(Map<String, List<String>> query) {
        Set<String> keys = new HashSet<>();
        List<String> values = query.get("pk");
        if (values != null) {
            for (String key : values) {
                if (key.trim().length() > 0) {
                    keys.add(key.trim());
                }
            }
        }
        return keys;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // Plist DOM helpers: a dict is a run of <key> elements each followed by its value element.

    private static Element value(Element dict, String key) {
        List<Element> children = elements(dict);
        for (int i = 0; i + 1 < children.size(); i++) {
            if (children.get(i).getTagName().equals("key") && key.equals(children.get(i).getTextContent().trim())) {
                return children.get(i + 1);
            }
        }
        return null;
    }

    private static List<Element> elements(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element firstElement(Element parent) {
        List<Element> list = elements(parent);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    private static Element add(Node parent, String tag, String text) {
        Element e = parent.getOwnerDocument().createElement(tag);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }
}
