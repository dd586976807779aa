/*
 * FilterStubServer: a stand-in for the filter service the app talks to, which cannot be had here.
 * It stands in for:
 *   - the billing (subscription) check  https://access.filter.example/login/service/checkSubscriber.php
 *   - the sign-in endpoints              https://service.example/login/service/login.php, checkPassword.php
 *                                        https://auth.service.example/login/service/loginMember.php
 *   - the rules server                   http://127.0.0.1:P/manage/service/*.php
 *   - the URL category server            http://127.0.0.1:P/csux (and the time-block page /sp/blockv.php)
 * plus test-control calls under http://127.0.0.1:P/stub/.
 *
 * HTTPS on 127.0.0.1:443 (key store: system property stub.keystore, PKCS12, password changeit), plain
 * HTTP on a free port P (baseUrl()). The JVM that runs the app maps the three host names to 127.0.0.1
 * (-Djdk.net.hosts.file) and trusts the key (-Djavax.net.ssl.trustStore); see pom.xml.
 * Data (system property stub.data, default stubs/server/data): terms/<term_id>.properties (records,
 * sign-in data, rules), presets.properties (preset -> blocked categories), categories.txt (host or
 * URL prefix -> category). Kept in memory: subscribed terms, uploaded app lists, tokens, category log.
 * Billing answers "not subscribed" unless a test's own call (subscribe(), or /stub/subscribe) marks the term.
 *
 * Test term TERM_ID = "T0000001" (data/terms/T0000001.properties): fs_id FS0001, rule (preset) junior,
 * carrier 1, openid openid-t0001, subscriber_code SC0001, item_name "FamilySmile Basic", version 10,
 * temporary password / PIN 1234, member parent@example.com / secret, chkapp -1, safe_search 1,
 * csux password csux-key-0001; apps allowed com.android.settings, com.example.study, white
 * com.example.white, any other package blocked; URLs allowed http://www.allowed.example/, blocked
 * http://www.blocked.example/; browser blocked Sunday 1-2 h, apps Sunday 3-4 h (JST).
 * Categories: adult.example (adult), casino.example (gambling), games.example (games), news.example
 * (news); junior blocks adult, gambling, violence, games.
 *
 * Run alone (as root for port 443):
 *   javac -d /tmp/stub stubs/server/stub/FilterStubServer.java
 *   java -Dstub.keystore=target/stub/stub.p12 -Dstub.data=stubs/server/data -cp /tmp/stub \
 *        stub.FilterStubServer [httpsPort [httpPort]]      (or -Dstub.httpsPort / -Dstub.httpPort)
 * In tests: FilterStubServer.shared() (started once per JVM).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class FilterStubServer {

    /** The complete test term of the data (see the header). */
    public static final String TERM_ID = "T0000001";

    private static final String[] WEEK = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    private static final String INTERVAL = "600";
    private static FilterStubServer shared;

    private final Path data;
    private final int httpPort;
    private final Map<String, Integer> subscribed = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> appLists = new ConcurrentHashMap<>();
    private final List<String> log = new ArrayList<>();
    private volatile boolean maintenance;

    private FilterStubServer(Path data, int httpPort) {
        this.data = data;
        this.httpPort = httpPort;
    }

    /** Starts both listeners; httpPort 0 = a free port. */
    public static FilterStubServer start(int httpsPort, int httpPort) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        FilterStubServer server = new FilterStubServer(
                Paths.get(System.getProperty("stub.data", "stubs/server/data")), http.getAddress().getPort());
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub/stub.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", server::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        return server;
    }

    /**
     * The server of this JVM, started on first use (HTTPS on stub.httpsPort, default 443). A second
     * class loader of the same JVM gets a handle on the running server (control goes over HTTP).
     */
    public static synchronized FilterStubServer shared() {
        if (shared == null) {
            String running = System.getProperty("stub.shared.httpPort");
            try {
                shared = running != null ? new FilterStubServer(null, Integer.parseInt(running))
                        : start(Integer.getInteger("stub.httpsPort", 443), Integer.getInteger("stub.httpPort", 0));
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
            System.setProperty("stub.shared.httpPort", String.valueOf(shared.httpPort));
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.httpsPort", 443);
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("stub.httpPort", 0);
        FilterStubServer server = start(httpsPort, httpPort);
        System.out.println("FilterStubServer: https on 127.0.0.1:" + httpsPort + ", http on " + server.baseUrl());
    }

    /** The rules / category server base, as login.php gives it: "http://127.0.0.1:P". */
    public String baseUrl() {
        return "http://127.0.0.1:" + httpPort;
    }

    // ---- test control; each call goes over HTTP so it reaches the server from any class loader

    /** Marks the term subscribed: billing then answers is_subscriber = member (0 or 1). */
    public void subscribe(String termId, int member) {
        control("subscribe?term_id=" + termId + "&member=" + member);
    }

    public void unsubscribe(String termId) {
        control("unsubscribe?term_id=" + termId);
    }

    /** Maintenance: login.php and the rules server answer 503, checkPassword.php "maintenance". */
    public void setMaintenance(boolean on) {
        control("maintenance?on=" + (on ? 1 : 0));
    }

    /** Forgets subscriptions, app lists, tokens, the category log and maintenance. */
    public void reset() {
        control("reset");
    }

    /** subscribed, token, apps (package=name, sorted, comma separated), log.N of a term. */
    public Properties state(String termId) {
        Properties p = new Properties();
        try {
            p.load(new StringReader(control("state?term_id=" + termId)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p;
    }

    private String control(String call) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + "/stub/" + call).openConnection();
            c.setRequestMethod("POST");
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/stub/")) {
                reply(ex, 200, "text/plain", control(path.substring(6), q));
            } else if (path.equals("/login/service/checkSubscriber.php")) {
                checkSubscriber(ex, q.get("term_id"));
            } else if (path.equals("/login/service/login.php")) {
                login(ex, xml(body));
            } else if (path.equals("/login/service/checkPassword.php")) {
                Properties t = term(q.get("term_id"));
                boolean ok = !maintenance && t != null && t.getProperty("password").equals(q.get("password"));
                reply(ex, 200, "text/xml", "<info><result>" + (ok ? "OK" : "NG") + "</result><reason>"
                        + (ok ? "" : maintenance ? "maintenance" : "pasword_not_match") + "</reason></info>");
            } else if (path.equals("/login/service/loginMember.php")) {
                loginMember(ex, form(new String(body, StandardCharsets.UTF_8)));
            } else if (path.startsWith("/manage/service/")) {
                rules(ex, path.substring(16), xml(body));
            } else if (path.equals("/csux")) {
                category(ex, new String(body, StandardCharsets.UTF_8));
            } else if (path.equals("/sp/blockv.php")) {
                blockv(ex, form(new String(body, StandardCharsets.UTF_8)));
            } else {
                reply(ex, 404, "text/plain", "not found: " + path);
            }
        } catch (Exception e) {
            reply(ex, 500, "text/plain", "stub error: " + e);
        }
    }

    private String control(String call, Map<String, String> q) {
        String term = q.getOrDefault("term_id", "");
        switch (call) {
            case "subscribe":
                subscribed.put(term, "0".equals(q.get("member")) ? 0 : 1);
                break;
            case "unsubscribe":
                subscribed.remove(term);
                break;
            case "maintenance":
                maintenance = "1".equals(q.get("on"));
                break;
            case "reset":
                subscribed.clear();
                tokens.clear();
                appLists.clear();
                synchronized (log) {
                    log.clear();
                }
                maintenance = false;
                break;
            case "state": {
                StringBuilder out = new StringBuilder("subscribed=" + subscribed.getOrDefault(term, -1)
                        + "\ntoken=" + tokens.getOrDefault(term, "") + "\napps=");
                String sep = "";
                for (Map.Entry<String, String> e : new TreeMap<>(appLists.getOrDefault(term, Map.of())).entrySet()) {
                    out.append(sep).append(e.getKey()).append('=').append(e.getValue());
                    sep = ",";
                }
                synchronized (log) {
                    int n = 0;
                    for (String line : log) {
                        if (line.startsWith(term + " ")) {
                            out.append("\nlog.").append(n++).append('=').append(line.substring(term.length() + 1));
                        }
                    }
                }
                return out.append('\n').toString().replace("\\", "\\\\");
            }
            default:
                return "unknown call " + call;
        }
        return "ok";
    }

    // subscription (billing) check
    private void checkSubscriber(HttpExchange ex, String termId) throws IOException {
        Properties t = term(termId);
        Integer member = t == null ? null : subscribed.get(termId);
        // the JDK server sends the Date header (RFC 1123, GMT) with every reply
        reply(ex, 200, "text/xml", "<contents><subscribe_info><status>" + (t == null ? 9 : 0) + "</status><is_subscriber>"
                + (member == null ? "" : member) + "</is_subscriber></subscribe_info><app_info><version>" + v(t, "version")
                + "</version></app_info><user_info><fs_id>" + v(t, "fs_id") + "</fs_id><rule>" + v(t, "rule")
                + "</rule><carrier>" + v(t, "carrier") + "</carrier><openid>" + v(t, "openid") + "</openid><subscriber_code>"
                + v(t, "subscriber_code") + "</subscriber_code></user_info><item_info><item_name>" + v(t, "item_name")
                + "</item_name></item_info></contents>");
    }

    // service login, names the rules server
    private void login(HttpExchange ex, Document doc) throws IOException {
        Properties t = term(text(doc, "affiliate_key"));
        if (maintenance) {
            reply(ex, 503, "text/xml", "<parameters><parameter/></parameters>");
        } else if (t == null || !t.getProperty("item_name").equals(text(doc, "item_name"))
                || !t.getProperty("carrier").equals(text(doc, "carrier_id")) || !t.getProperty("openid").equals(text(doc, "openid"))
                || !t.getProperty("subscriber_code").equals(text(doc, "subscriber_code"))) {
            reply(ex, 401, "text/xml", "<parameters/>");
        } else {
            reply(ex, 200, "text/xml", "<parameters><parameter><vega_host>" + baseUrl() + "</vega_host></parameter></parameters>");
        }
    }

    // member (admin) login
    private void loginMember(HttpExchange ex, Map<String, String> f) throws IOException {
        String result = "login_failure";
        Properties t = term(f.get("term_id"));
        for (String k : new String[] {"mail", "password", "carrier", "term_id"}) {
            if (f.getOrDefault(k, "").isEmpty()) {
                result = "invalid_parameter";
            }
        }
        if (!result.equals("invalid_parameter") && t != null && t.getProperty("member.mail").equals(f.get("mail"))
                && t.getProperty("member.password").equals(f.get("password"))) {
            reply(ex, 200, "text/xml", "<info><result>OK</result><fs_id>" + esc(t.getProperty("fs_id")) + "</fs_id><reason></reason></info>");
            return;
        }
        reply(ex, 200, "text/xml", "<info><result>NG</result><reason>" + result + "</reason></info>");
    }

    // rules server
    private void rules(HttpExchange ex, String call, Document doc) throws Exception {
        String termId = text(doc, "affiliate_key");
        Properties t = term(termId);
        if (maintenance) {
            reply(ex, 503, "text/xml", "<parameters><parameter/><interval>" + INTERVAL + "</interval></parameters>");
            return;
        }
        if (t == null) {
            reply(ex, 401, "text/xml", "<parameters/>");
            return;
        }
        Map<String, String> apps = new LinkedHashMap<>();
        NodeList list = doc.getElementsByTagName("app");
        for (int i = 0; i < list.getLength(); i++) {
            apps.put(list.item(i).getTextContent(), ((Element) list.item(i)).getAttribute("name"));
        }
        String asked = call.equals("getAllRule.php") ? text(doc, "preset") : "";
        String preset = "<preset chkapp=\"" + t.getProperty("chkapp") + "\">"
                + esc(asked.isEmpty() ? t.getProperty("rule") : asked) + "</preset>";
        Map<String, String> sections = new LinkedHashMap<>();
        sections.put("app", appsXml(t));
        sections.put("url", "<safe_search>" + t.getProperty("safe_search") + "</safe_search>" + urlsXml(t));
        sections.put("sch", scheduleXml(t));
        String only = null;
        switch (call) {
            case "getAllRule.php":
                appLists.put(termId, apps);
                break;
            case "getApp.php":
                only = "app";
                break;
            case "getUrl.php":
                only = "url";
                break;
            case "getSchedule.php":
                only = "sch";
                preset = "";
                break;
            case "sendApp.php":
                appLists.put(termId, apps);
                reply(ex, 200, "text/xml", "<parameters/>");
                return;
            case "sendRegId.php":
                tokens.put(termId, text(doc, "registration_id"));
                reply(ex, 200, "text/xml", "<parameters/>");
                return;
            case "checkApp.php": {
                // a package on neither allow list is blocked until the parent allows it
                StringBuilder out = new StringBuilder();
                for (String pkg : apps.keySet()) {
                    out.append(list(t, "apps.allow").contains(pkg) ? "<allow>" + esc(pkg) + "</allow>"
                            : list(t, "apps.white").contains(pkg) ? "<allow white=\"1\">" + esc(pkg) + "</allow>"
                            : "<block>" + esc(pkg) + "</block>");
                }
                reply(ex, 200, "text/xml", "<parameters><parameter>" + preset + "<apps>" + out + "</apps></parameter></parameters>");
                return;
            }
            default:
                reply(ex, 404, "text/plain", "not found: " + call);
                return;
        }
        boolean all = "1".equals(text(doc, "cannotshrink"));
        StringBuilder hashes = new StringBuilder();
        StringBuilder body = new StringBuilder(preset);
        if (only == null) {
            body.append("<csux><host>127.0.0.1:").append(httpPort).append("/csux</host><password>")
                    .append(esc(t.getProperty("csux.password"))).append("</password></csux>");
        }
        for (Map.Entry<String, String> s : sections.entrySet()) {
            String hash = digest(s.getValue());
            if ((only == null || only.equals(s.getKey())) && (all || !hash.equals(text(doc, "hash_" + s.getKey())))) {
                hashes.append("<hash_").append(s.getKey()).append('>').append(hash).append("</hash_").append(s.getKey()).append('>');
                body.append(s.getValue());
            }
        }
        reply(ex, 200, "text/xml", "<parameters>" + hashes + "<parameter>" + body + "</parameter></parameters>");
    }

    // URL category server
    private void category(HttpExchange ex, String json) throws IOException {
        String agent = ex.getRequestHeaders().getFirst("User-Agent");
        String caller = agent == null ? "" : agent.replaceFirst("^CategoryServerUX/fab_", "");
        String termId = caller.contains("_") ? caller.substring(0, caller.indexOf('_')) : caller;
        Properties t = term(termId);
        if (t == null || !t.getProperty("csux.password").equals(ex.getRequestHeaders().getFirst("NS-Access"))) {
            reply(ex, 200, "application/json", "{\"status\":\"9001\",\"judge\":\"none\"}");
            return;
        }
        String command = field(json, "Command");
        String url = field(json, "Url");
        if (!"CHECK".equals(command)) {
            synchronized (log) {
                log.add(termId + " " + command + " " + url);
            }
            reply(ex, 200, "application/json", "{\"status\":\"0000\"}");
            return;
        }
        Matcher policy = Pattern.compile("\"Policy\"\\s*:\\s*\\[\\s*\"[^\"]*\"\\s*,\\s*\"([^\"]*)\"").matcher(json);
        List<String> blocked = policy.find() ? split(load("presets.properties").getProperty(policy.group(1))) : List.of();
        String category = categoryOf(url);
        reply(ex, 200, "application/json", "{\"status\":\"0000\",\"judge\":\""
                + (category != null && blocked.contains(category) ? category : "none") + "\"}");
    }

    // the time-block page
    private void blockv(HttpExchange ex, Map<String, String> f) throws IOException {
        String period = "now";
        try {
            period = "from " + WEEK[Integer.parseInt(f.get("fromweek"))] + " " + Integer.parseInt(f.get("fromhour")) + ":00 to "
                    + WEEK[Integer.parseInt(f.get("toweek"))] + " " + Integer.parseInt(f.get("tohour")) + ":00";
        } catch (RuntimeException e) {
            // an empty or missing field: the period is not known
        }
        reply(ex, 200, "text/html", "<html><body><h1>Time block</h1><p>Browsing is blocked " + period + ".</p></body></html>");
    }

    // ---- sections of the rules, built from the term's data

    private static String appsXml(Properties t) {
        StringBuilder b = new StringBuilder("<apps>");
        for (String pkg : list(t, "apps.allow")) {
            b.append("<allow>").append(esc(pkg)).append("</allow>");
        }
        for (String pkg : list(t, "apps.white")) {
            b.append("<allow white=\"1\">").append(esc(pkg)).append("</allow>");
        }
        return b.append("</apps>").toString();
    }

    private static String urlsXml(Properties t) {
        StringBuilder b = new StringBuilder("<urls>");
        for (String url : list(t, "urls.allow")) {
            b.append("<allow>").append(esc(url)).append("</allow>");
        }
        for (String url : list(t, "urls.block")) {
            b.append("<block>").append(esc(url)).append("</block>");
        }
        return b.append("</urls>").toString();
    }

    private static String scheduleXml(Properties t) {
        StringBuilder b = new StringBuilder("<schedule>");
        for (String kind : new String[] {"browser", "appli"}) {
            b.append('<').append(kind).append('>');
            for (int week = 0; week < 7; week++) {
                List<String> hours = list(t, kind + "." + week);
                if (!hours.isEmpty()) {
                    b.append("<block week=\"").append(week).append("\">").append(String.join(",", hours)).append("</block>");
                }
            }
            b.append("</").append(kind).append('>');
        }
        return b.append("</schedule>").toString();
    }

    private String categoryOf(String url) throws IOException {
        Matcher m = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://([^/:?#]+)").matcher(url);
        String host = m.find() ? m.group(1).toLowerCase() : "";
        for (String line : Files.readAllLines(data.resolve("categories.txt"))) {
            String[] kv = line.trim().split("\\s+");
            if (kv.length == 2 && !kv[0].startsWith("#") && (kv[0].contains("/") ? url.startsWith(kv[0])
                    : host.equals(kv[0]) || host.endsWith("." + kv[0]))) {
                return kv[1];
            }
        }
        return null;
    }

    // ---- helpers

    private Properties term(String termId) throws IOException {
        if (termId == null || !termId.matches("[A-Za-z0-9-]+") || !Files.exists(data.resolve("terms/" + termId + ".properties"))) {
            return null;
        }
        return load("terms/" + termId + ".properties");
    }

    private Properties load(String name) throws IOException {
        Properties p = new Properties();
        try (StringReader in = new StringReader(Files.readString(data.resolve(name)))) {
            p.load(in);
        }
        return p;
    }

    private static List<String> list(Properties t, String key) {
        return split(t.getProperty(key));
    }

    private static List<String> split(String value) {
        List<String> out = new ArrayList<>();
        for (String s : value == null ? new String[0] : value.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private static String v(Properties t, String key) {
        return t == null ? "" : esc(t.getProperty(key, ""));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String digest(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            b.append(String.format("%02x", x));
        }
        return b.substring(0, 32);
    }

    /** A JSON string field of the category request ("Command", "Url"). */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "";
    }

    private static Document xml(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    /** Text of the first element with this tag, at any depth; "" when missing. */
    private static String text(Document doc, String tag) {
        NodeList l = doc.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Every reply carries an exact Content-Length > 0 (the app reads nothing else). */
    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
