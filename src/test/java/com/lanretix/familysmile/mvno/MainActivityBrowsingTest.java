/*
 * Exercises MainActivity's browsing after the gate is passed, using the static helpers of
 * MainActivityGateTest. Links are fed straight to the active tab's WebViewClient, and the looper
 * is drained so queued loads run. The tests then read the last URL loaded in that tab.
 * PostingWebView replaces Robolectric's WebView shadow so a time block's postUrl can be seen. The
 * tests cover the block page and its injected data, refresh judgement, the all-day schedule,
 * search and web-search intents, NEW_WINDOW tabs and links that leave for other apps.
 */
package com.lanretix.familysmile.mvno;

import static com.lanretix.familysmile.mvno.MainActivityGateTest.idle;
import static com.lanretix.familysmile.mvno.MainActivityGateTest.launch;
import static com.lanretix.familysmile.mvno.MainActivityGateTest.shownUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SearchView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import util.DeviceUtils;

/** Filtered loading, the time block, URL/search entry and the intents MainActivity takes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityBrowsingTest.PostingWebView.class)
public class MainActivityBrowsingTest {
    /** Robolectric's WebView drops postUrl; this one keeps what was posted. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static because the shadow instance is not reachable from the test; start() clears it so
         * a value from an earlier test cannot satisfy a later assertion.
         */
        static String posted;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            // Kept as "url body", so a check on the URL prefix plus a space confirms the target
            // without parsing the body.
            posted = url + " " + new String(data);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Every test starts licensed and past the gate, so tap() reaches the filtering path rather
        // than a setup step.
        PostingWebView.posted = null;
        TestState.licensed();
        controller = launch();
        activity = controller.get();
    }

    /** A link tapped in the page, as the WebView reports it. */
    private boolean tap(String url) {
        // A true return means the client took over the load itself; the idle lets any load it
        // queued run before shownUrl() is read.
        WebView web = activity.tabs.getActiveWebView();
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle();
        return handled;
    }

    private static String unescape(String js) {
        Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(js);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // quoteReplacement keeps a decoded '$' or '\' from being read as a group reference by
            // appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(sb).toString();
    }

    @Test
    public void allowedLoadsBlockedShowsBlockPageReloadJudgedToo() {
        assertTrue(tap("http://www.allowed.example/page"));
        assertEquals("http://www.allowed.example/page", shownUrl(activity));

        assertTrue(tap("http://www.casino.example/slots"));
        WebView web = activity.tabs.getActiveWebView();
        assertEquals("file:///android_asset/block/block.html", shownUrl(activity));
        // setBlockData is injected only once the block page reports it has finished, carrying the
        // blocked URL and its category.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/block/block.html");
        assertEquals("javascript:setBlockData('http://www.casino.example/slots', 'gambling');", unescape(shownUrl(activity)));

        // a page the WebView reached by itself is judged again on refresh
        web.loadUrl("http://adult.example/");
        int reloads = shadowOf(web).getReloadInvocations();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals("file:///android_asset/block/block.html", shownUrl(activity));
        // A blocked page on refresh loads the block page instead of reloading, so the reload count
        // must not move; an allowed page adds exactly one reload.
        assertEquals(reloads, shadowOf(web).getReloadInvocations());
        web.loadUrl("http://www.allowed.example/page");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        idle();
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void timeBlockPostsToTheBlockvPage() {
        // Builds "0,1,...,23" so every hour of every weekday is blocked, whatever the clock says
        // when the test runs.
        StringBuilder allDay = new StringBuilder("0");
        for (int h = 1; h < 24; h++) {
            allDay.append(',').append(h);
        }
        android.content.SharedPreferences.Editor e = DeviceUtils.getPreferences(activity, "SHARED_PREFS_SCHEDULE").edit();
        for (int d = 0; d < 7; d++) {
            e.putString("browser_block_week_" + d, allDay.toString());
        }
        e.commit();
        // The schedule is read from preferences only when refreshed, so without this call the new
        // entries would have no effect.
        activity.getFamilySmile().refreshSchedule();

        String before = shownUrl(activity);
        assertTrue(tap("http://www.allowed.example/page"));
        // The block goes through postUrl, which this shadow records but does not count as a load,
        // so the shown URL stays as before; the message prints what was posted.
        assertEquals(before, shownUrl(activity));
        assertTrue(PostingWebView.posted, PostingWebView.posted.startsWith(activity.getFamilySmile().getBlockvUrl() + " "));
    }

    @Test
    public void urlSearchAndIntentsFromOutside() {
        // the search field relaunches the activity with a SEARCH intent
        SearchView search = (SearchView) activity.findViewById(R.id.searchView);
        // Submitting the query starts a new SEARCH intent rather than loading directly, so the
        // intent is taken and fed back through newIntent.
        search.setQuery("cats dogs", true);
        Intent searchIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, searchIntent.getAction());
        controller.newIntent(searchIntent);
        idle();
        // The terms go into the Google search URL with the filtering parameter, and the space is
        // encoded as %20.
        assertEquals("https://www.google.com/search?safe=active&q=cats%20dogs", shownUrl(activity));

        controller.newIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", "www.allowed.example"));
        idle();
        assertEquals("http://www.allowed.example/", shownUrl(activity));

        // NEW_WINDOW from settings opens a tab without the policy check
        controller.newIntent(new Intent("com.lanretix.familysmile.mvno.NEW_WINDOW", Uri.parse("http://www.casino.example/")));
        // Unlike a tapped link, this blocked host loads, in a second tab.
        assertEquals(2, activity.tabs.getCount());
        assertEquals("http://www.casino.example/", shownUrl(activity));

        // links to other apps go to the app that takes them; nothing loads here, and a link no
        // app takes is left to the WebView
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game")), new android.content.pm.ResolveInfo());
        assertTrue(tap("market://details?id=com.example.game"));
        assertEquals("http://www.casino.example/", shownUrl(activity));
        // No app resolves this scheme, so the client returns false and leaves the load to the
        // WebView.
        assertFalse(tap("unknown-app://x"));
    }
}
