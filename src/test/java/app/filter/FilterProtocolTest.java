/*
 * Sends the app's request classes to the shared stub server and checks the typed results they
 * parse. Each test first sets the server's state for term T, such as subscription or maintenance,
 * then sends a request and reads fields of the result. Helpers build requests whose fixed values
 * match the term's stored data, so a test changes only the field it exercises. One test reads rule
 * XML straight from strings with no network, and one runs its own HttpServer to send chunked
 * replies.
 */
package app.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.lanretix.familysmile.mvno.R;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import core.AppRule;
import core.FilterAction;
import core.FilterDecision;
import stub.FilterStubServer;

/**
 * The protocol layer's jobs through the app's own request classes, against the stub server
 * (test term FilterStubServer.TERM_ID, stubs/server/data/terms/T0000001.properties).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilterProtocolTest {

    /**
     * Term id of every request; the server keeps its per-term state under it, including
     * subscription, uploaded apps, logs and token.
     */
    private static final String T = FilterStubServer.TERM_ID;
    private FilterStubServer server;

    @Before
    public void setUp() {
        // Every test gets the same shared server, so state that one test sets, such as the
        // subscription or the stored apps, is still there in the next test; only maintenance is
        // reset.
        server = FilterStubServer.shared();
    }

    @After
    public void tearDown() {
        // Without this reset, a test that ends in maintenance or fails before switching it off
        // would make later tests get 503 or the reason maintenance.
        server.setMaintenance(false);
    }

    /**
     * The subscription check takes the term id from UrlRequest.url, so the id is put there rather
     * than in a term field.
     */
    private static UrlRequest term(String id) {
        UrlRequest r = new UrlRequest();
        r.url = id;
        return r;
    }

    /**
     * The int picks the reply type: mode 0 here is cast to AuthResponse, while member() sends mode
     * 1 and gets a ResponseResult.
     */
    private static AuthResponse checkSubscriber(String termId) {
        return (AuthResponse) new SubscriptionRequest(
                "https://access.filter.example/login/service/checkSubscriber.php", 0).send(term(termId));
    }

    @Test
    public void subscriptionCheckUnpaidThenPaid() {
        // Unsubscribing first makes the test start unpaid, whatever earlier tests left; an unpaid
        // reply still parses, with status 0 and subscriber 10.
        server.unsubscribe(T);
        AuthResponse unpaid = checkSubscriber(T);
        assertTrue(unpaid.succeeded);
        assertEquals(200, unpaid.responseCode);
        assertTrue(unpaid.parsed);
        assertEquals(0, unpaid.status);
        assertEquals(10, unpaid.subscriber);

        // The second argument comes back as subscriber: subscribe(T, 1) gives 1 with the profile
        // fields filled, and subscribe(T, 0) gives 0.
        server.subscribe(T, 1);
        AuthResponse paid = checkSubscriber(T);
        assertTrue(paid.parsed);
        assertEquals(1, paid.subscriber);
        assertEquals("FS0001", paid.fsId);
        assertEquals("junior", paid.rule);
        assertEquals("1", paid.carrier);
        assertEquals("openid-t0001", paid.openId);
        assertEquals("SC0001", paid.subscriberCode);
        assertEquals("FamilySmile Basic", paid.itemName);
        assertEquals(10, paid.appVersion);
        // Only the GMT suffix is checked, since the date text changes on every run.
        assertTrue(paid.date.endsWith("GMT"));

        server.subscribe(T, 0);
        assertEquals(0, checkSubscriber(T).subscriber);
        // An unknown term is answered with status 9.
        assertEquals(9, checkSubscriber("NOSUCHTERM").status);
    }

    /**
     * Every field except itemName matches the term's stored data, so itemName alone decides
     * between 200 and 401.
     */
    private static LoginRequest login(String itemName) {
        LoginRequest r = new LoginRequest();
        r.affiliateKey = T;
        r.itemName = itemName;
        r.carrierId = "1";
        r.openId = "openid-t0001";
        r.subscriberCode = "SC0001";
        r.version = "1.0";
        return r;
    }

    @Test
    public void loginNamesTheRulesServer() {
        // On success, the result's request is a ServerSettings whose vegaHost equals the server's
        // base URL.
        SettingsResult ok = (SettingsResult) new LoginSettingsFetcher().send(login("FamilySmile Basic"));
        assertTrue(ok.succeeded);
        assertEquals(200, ok.responseCode);
        assertEquals(server.baseUrl(), ((ServerSettings) ok.request).vegaHost);

        SettingsResult wrong = (SettingsResult) new LoginSettingsFetcher().send(login("Other item"));
        // A wrong item still yields a ServerSettings, but with vegaHost left null and code 401.
        assertEquals(401, wrong.responseCode);
        assertNull(((ServerSettings) wrong.request).vegaHost);

        server.setMaintenance(true);
        assertEquals(503, ((SettingsResult) new LoginSettingsFetcher().send(login("FamilySmile Basic"))).responseCode);
    }

    /**
     * The three hashes stand for the sections the client already holds; empty strings ask for all
     * of them.
     */
    private static RuleRequest rules(String appHash, String urlHash, String scheduleHash) {
        RuleRequest r = new RuleRequest();
        r.affiliateKey = T;
        r.appHash = appHash;
        r.urlHash = urlHash;
        r.scheduleHash = scheduleHash;
        r.model = "model";
        r.carrier = "-";
        r.manufacturer = "maker";
        r.phoneNumber = "-";
        r.regId = "";
        r.membership = "1";
        r.version = "1.0";
        r.apps = new HashMap<>();
        r.apps.put("com.example.study", "Study");
        return r;
    }

    /**
     * Given only a URL, the client fetches all three sections into requests, in the order preset,
     * URL config, schedule.
     */
    private SettingsResult allRules(RuleRequest r) {
        return (SettingsResult) new GetAllRuleClient(server.baseUrl() + "/manage/service/getAllRule.php").send(r);
    }

    @Test
    public void allRulesThenUnchangedSectionsLeftOut() {
        SettingsResult first = allRules(rules("", "", ""));
        assertTrue(first.succeeded);
        assertEquals(200, first.responseCode);
        FilterPreset preset = (FilterPreset) first.requests[0];
        FilterConfig config = (FilterConfig) first.requests[1];
        ScheduleSettings schedule = (ScheduleSettings) first.requests[2];
        assertTrue(preset.enabled && config.active && schedule.enabled);
        assertEquals("Automatic/junior", preset.name);
        assertEquals(-1, preset.mode);
        // The preset's app set holds com.android.settings beside the uploaded package, and the
        // expected value is built as a HashSet so order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("com.android.settings", "com.example.study")), preset.apps);
        assertTrue(preset.urls.contains("com.example.white"));
        assertEquals("Automatic/junior", config.preset);
        assertEquals(server.baseUrl().substring(7) + "/csux", config.host);
        assertEquals("csux-key-0001", config.password);
        assertEquals(1, config.mode);
        // exceptions and restrains hold parsed Uri values, so the expected lists are built with
        // Uri.parse.
        assertEquals(Arrays.asList(Uri.parse("http://www.allowed.example/")), config.exceptions);
        assertEquals(Arrays.asList(Uri.parse("http://www.blocked.example/")), config.restrains);
        // The schedules are keyed by day, and the term's data puts its blocks on key 6.
        assertEquals(Arrays.asList(1, 2), schedule.browserSchedule.get(6));
        assertEquals(Arrays.asList(3, 4), schedule.appSchedule.get(6));
        // The uploaded app list is kept for the term.
        assertEquals("com.example.study=Study", server.state(T).getProperty("apps"));

        // label, address and profileName carry the hashes the server sent, so passing them back
        // claims that every section is current; each section then comes back switched off, yet the
        // preset name is still filled.
        SettingsResult again = allRules(rules(preset.label, config.address, schedule.profileName));
        assertEquals(200, again.responseCode);
        assertFalse(((FilterPreset) again.requests[0]).enabled);
        assertFalse(((FilterConfig) again.requests[1]).active);
        assertFalse(((ScheduleSettings) again.requests[2]).enabled);
        assertEquals("Automatic/junior", ((FilterPreset) again.requests[0]).name);

        // cannotshrink=1 gets every section whatever the hashes say.
        RuleRequest all = rules(preset.label, config.address, schedule.profileName);
        all.cannotShrink = "1";
        assertTrue(((FilterPreset) allRules(all).requests[0]).enabled);
    }

    @Test
    public void allRulesErrorPaths() {
        // An unknown term is refused with 401 by the rule fetch.
        RuleRequest unknown = rules("", "", "");
        unknown.affiliateKey = "NOSUCHTERM";
        assertEquals(401, allRules(unknown).responseCode);

        server.setMaintenance(true);
        SettingsResult busy = allRules(rules("", "", ""));
        // In maintenance the request itself succeeds; the 503 and the timestamp 600 come from the
        // reply, and AuthenticationServiceTest expects a retry 600 seconds later.
        assertTrue(busy.succeeded);
        assertEquals(503, busy.responseCode);
        assertEquals(600, busy.timestamp);
    }

    /**
     * This is a single-section fetch: the RequestTarget tells the client which section to parse,
     * and the result lands in result.request rather than in requests.
     */
    private SettingsResult typed(String page, RequestTarget target, String hash) {
        ServiceNameRequest r = new ServiceNameRequest();
        r.affiliateKey = T;
        r.version = "1.0";
        r.hash = hash;
        return (SettingsResult) new GetAllRuleClient(server.baseUrl() + "/manage/service/" + page, target).send(r);
    }

    @Test
    public void partialFetchSendsTheStoredHash() {
        // Empty hashes come first, so each section comes back in full.
        FilterPreset app = (FilterPreset) typed("getApp.php", RequestTarget.APP, "").request;
        assertTrue(app.enabled);
        assertEquals("Automatic/junior", app.name);
        assertTrue(app.apps.contains("com.example.study"));

        FilterConfig url = (FilterConfig) typed("getUrl.php", RequestTarget.URL, "").request;
        assertTrue(url.active);
        assertEquals("Automatic/junior", url.preset);
        assertEquals(Arrays.asList(Uri.parse("http://www.blocked.example/")), url.restrains);

        ScheduleSettings schedule = (ScheduleSettings) typed("getSchedule.php", RequestTarget.SCHEDULE, "").request;
        assertTrue(schedule.enabled);
        assertEquals(Arrays.asList(1, 2), schedule.browserSchedule.get(6));

        // With the hash of the section it holds, the server sends nothing new.
        assertFalse(((FilterPreset) typed("getApp.php", RequestTarget.APP, app.label).request).enabled);
        assertFalse(((FilterConfig) typed("getUrl.php", RequestTarget.URL, url.address).request).active);
        assertFalse(((ScheduleSettings) typed("getSchedule.php", RequestTarget.SCHEDULE, schedule.profileName).request).enabled);
    }

    /**
     * Wraps a string as UTF-8 bytes so the readers can parse it without any network.
     */
    private static InputStream xml(String body) {
        return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void rulesWithoutOptionalAttributesAreRead() {
        String schedule = "<schedule><browser><block>1,2</block></browser><appli><block>3</block></appli></schedule>";
        // readSettingsResponse fills the rule objects it is given, so the array is prepared with
        // empty ones in preset, config, schedule order.
        SettingsResult all = new SettingsResult();
        all.requests = new AppRule[] { new FilterPreset(), new FilterConfig(), new ScheduleSettings() };
        // This reply has no hash_url and no day attributes on its blocks, and is still read.
        assertTrue(new GetAllRuleClient("x").readSettingsResponse(xml("<parameters><hash_app>a</hash_app><hash_sch>s</hash_sch>"
                + "<parameter><preset>junior</preset></parameter><apps><allow>com.example.study</allow></apps>" + schedule + "</parameters>"), all));
        assertTrue(((FilterPreset) all.requests[0]).apps.contains("com.example.study"));
        // A block with no day lands on key 0, and the text 1,2 splits into the list [1, 2].
        assertEquals(Arrays.asList(1, 2), ((ScheduleSettings) all.requests[2]).browserSchedule.get(0));
        assertEquals(Arrays.asList(3), ((ScheduleSettings) all.requests[2]).appSchedule.get(0));

        // A single-type reply for apps, with a safe_search that belongs to the URL rules.
        SettingsResult app = new SettingsResult();
        app.request = new FilterPreset();
        assertTrue(new GetAllRuleClient("x", RequestTarget.APP).readSettingsResponse(xml("<parameters><hash_app>a</hash_app>"
                + "<parameter><preset>junior</preset><safe_search>1</safe_search></parameter><apps><allow>com.example.study</allow></apps></parameters>"), app));
        assertTrue(((FilterPreset) app.request).apps.contains("com.example.study"));

        SettingsResult sch = new SettingsResult();
        sch.request = new ScheduleSettings();
        // An empty parameter element is read without error when only the schedule is wanted.
        assertTrue(new GetAllRuleClient("x", RequestTarget.SCHEDULE).readSettingsResponse(xml("<parameters><hash_sch>s</hash_sch><parameter/>" + schedule + "</parameters>"), sch));
        assertEquals(Arrays.asList(3), ((ScheduleSettings) sch.request).appSchedule.get(0));

        SettingsResult check = new SettingsResult();
        check.request = new FilterSettings();
        assertTrue(new SettingsRequest("x").readSettingsResponse(xml("<parameters><parameter><preset>junior</preset><apps/></parameter></parameters>"), check));
        // The plain preset junior comes back from getPreset as Automatic/junior.
        assertEquals("Automatic/junior", ((FilterSettings) check.request).getPreset());
    }

    @Test
    public void chunkedRepliesAndARepeatedPinCheck() throws Exception {
        List<String> queries = new ArrayList<>();
        // Port 0 lets the system pick a free port; the handler answers every path the same way, so
        // the request bodies are not checked here.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            // Queries are recorded in order: index 0 is the app check, and 1 and 2 are the two PIN
            // checks.
            queries.add(ex.getRequestURI().getRawQuery());
            ex.sendResponseHeaders(200, 0); // no Content-Length: the body is sent chunked
            ex.getResponseBody().write((ex.getRequestURI().getPath().endsWith("checkPassword.php") ? "<info><result>OK</result></info>"
                    : "<parameters><parameter><preset>junior</preset><apps><block>com.example.game</block></apps></parameter></parameters>").getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        chunked.start();
        try {
            String base = "http://127.0.0.1:" + chunked.getAddress().getPort();
            AppListRequest list = new AppListRequest();
            list.apps = new HashMap<>();
            // An empty app list is enough, since this server ignores the request and only the
            // chunked reply is under test.
            SettingsResult result = (SettingsResult) new SettingsRequest(base + "/checkApp.php").send(list);
            assertTrue(result.succeeded);
            assertTrue(((FilterSettings) result.request).getBlockedApps().contains("com.example.game"));

            PasswordCheckTask task = new PasswordCheckTask();
            // PasswordCheckTask takes no URL, so the url field it inherits from AbstractRequest is
            // set by reflection to point at the local server.
            java.lang.reflect.Field url = core.AbstractRequest.class.getDeclaredField("url");
            url.setAccessible(true);
            url.set(task, base + "/checkPassword.php");
            CheckRequest pin = new CheckRequest();
            pin.termId = T;
            assertTrue(((CheckResult) task.send(pin)).passed);
            // The same task checks again with the same query.
            assertTrue(((CheckResult) task.send(pin)).passed);
            // Subclasses may append their query to url, so equal queries show that the second send
            // did not carry the first send's query again.
            assertEquals(queries.get(1), queries.get(2));
        } finally {
            chunked.stop(0);
        }
    }

    /**
     * The checker is built on a settings object rather than a URL, together with the term id, the
     * fsId from the subscription check and the app resources.
     */
    private FilterDecision judge(FilterConfig config, String url) {
        return new FilterSettingsChecker(config, T, "FS0001", RuntimeEnvironment.getApplication().getResources()).judgeUrl(url);
    }

    @Test
    public void categoryCheckAllowsAndBlocks() {
        // The URL config is taken fresh from the server so that it carries the category host and
        // the access key.
        FilterConfig config = (FilterConfig) allRules(rules("", "", "")).requests[1];

        FilterDecision allowed = judge(config, "http://news.example/today");
        assertTrue(allowed.handled);
        assertEquals(FilterAction.ACCEPT, allowed.action);
        // A URL in no category is accepted with the category none.
        assertEquals("none", allowed.details.get("judge"));

        FilterDecision blocked = judge(config, "http://www.adult.example/");
        assertTrue(blocked.handled);
        assertEquals(FilterAction.BLOCK, blocked.action);
        assertEquals("adult", blocked.details.get("judge"));

        // The term's own lists decide without a category; the server only logs them.
        FilterDecision own = judge(config, "http://www.blocked.example/page");
        assertEquals(FilterAction.BLOCK, own.action);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.block_url_individual_category),
                own.details.get("judge"));
        assertEquals(FilterAction.ACCEPT, judge(config, "http://www.allowed.example/x").action);
        Properties state = server.state(T);
        // The log entries are checked with containsValue, since only their values are known.
        assertTrue(state.containsValue("LOG_INCLUDE http://www.blocked.example/page"));
        assertTrue(state.containsValue("LOG_EXCLUDE http://www.allowed.example/x"));

        // A wrong access key is refused (status 9001): nothing is judged and the page loads.
        config.password = "wrong";
        FilterDecision refused = judge(config, "http://www.adult.example/");
        assertFalse(refused.handled);
        assertEquals(FilterAction.ACCEPT, refused.action);
    }

    @Test
    public void appListAndTokenUploadReachTheServer() {
        AppListRequest list = new AppListRequest();
        list.affiliateKey = T;
        list.version = "1.0";
        list.apps = new HashMap<>();
        list.apps.put("com.example.game", "Game");
        list.apps.put("com.example.study", "Study");
        SettingsResult sent = (SettingsResult) new XmlRequestTask(
                server.baseUrl() + "/manage/service/sendApp.php", RequestTarget.APP).send(list);
        assertEquals(200, sent.responseCode);
        // This upload replaces the app list stored by the rule fetch; both pairs are kept as
        // package=name, joined by commas.
        assertEquals("com.example.game=Game,com.example.study=Study", server.state(T).getProperty("apps"));

        ServiceValueRequest token = new ServiceValueRequest();
        token.affiliateKey = T;
        // nanoTime makes the token new on each run, so the check cannot pass on a token stored
        // earlier.
        token.regId = "token-" + System.nanoTime();
        SettingsResult registered = (SettingsResult) new XmlRequestTask(
                server.baseUrl() + "/manage/service/sendRegId.php").send(token);
        assertTrue(registered.succeeded);
        assertEquals(200, registered.responseCode);
        assertEquals(token.regId, server.state(T).getProperty("token"));
    }

    @Test
    public void newAppCheckAllowsAndBlocks() {
        AppListRequest list = new AppListRequest();
        list.affiliateKey = T;
        list.version = "device";
        list.apps = new HashMap<>();
        list.apps.put("com.example.study", "Study");
        list.apps.put("com.example.white", "White");
        list.apps.put("com.example.game", "Game");
        // The app check answers with the term's rules as FilterSettings: study is allowed, game is
        // on no allow list and is blocked, and ChkApp is -1, the mode AppInstallReceiverTest
        // relies on.
        SettingsResult result = (SettingsResult) new SettingsRequest(
                server.baseUrl() + "/manage/service/checkApp.php").send(list);
        assertTrue(result.succeeded);
        assertEquals(200, result.responseCode);
        FilterSettings settings = (FilterSettings) result.request;
        assertEquals("Automatic/junior", settings.getPreset());
        assertEquals(-1, settings.getChkApp());
        assertTrue(settings.getAllowedApps().contains("com.example.study"));
        assertTrue(settings.getBlockedUrls().contains("com.example.white"));
        assertTrue(settings.getBlockedApps().contains("com.example.game"));
        assertFalse(settings.getAllowedApps().contains("com.example.game"));
    }

    private static CheckResult pin(String pin) {
        CheckRequest r = new CheckRequest();
        r.termId = T;
        r.password = pin;
        // Each check uses a new task, and 1234 is the PIN the term's data holds.
        return (CheckResult) new PasswordCheckTask().send(r);
    }

    @Test
    public void pinCheckRightAndWrong() {
        CheckResult right = pin("1234");
        assertTrue(right.succeeded);
        assertEquals(200, right.responseCode);
        assertTrue(right.passed);

        CheckResult wrong = pin("9999");
        assertFalse(wrong.passed);
        // The reason is compared exactly as the server spells it.
        assertEquals("pasword_not_match", wrong.reason);

        server.setMaintenance(true);
        assertEquals("maintenance", pin("1234").reason);
    }

    private static ResponseResult member(String mail, String password) {
        AccountRequest r = new AccountRequest();
        r.mail = mail;
        r.password = password;
        r.carrier = "1";
        r.termId = T;
        // Mode 1 of SubscriptionRequest returns a ResponseResult carrying a success flag and a
        // message.
        return (ResponseResult) new SubscriptionRequest(
                "https://auth.service.example/login/service/loginMember.php", 1).send(r);
    }

    @Test
    public void adminLoginRightAndWrong() {
        ResponseResult right = member("parent@example.com", "secret");
        assertTrue(right.succeeded);
        assertTrue(right.success);
        assertNotNull(right.message);

        ResponseResult wrong = member("parent@example.com", "guess");
        assertFalse(wrong.success);
        assertEquals("login_failure", wrong.message);
        // An empty mail gets invalid_parameter rather than login_failure, so the message tells a
        // missing field apart from a wrong password.
        assertEquals("invalid_parameter", member("", "secret").message);
    }
}
