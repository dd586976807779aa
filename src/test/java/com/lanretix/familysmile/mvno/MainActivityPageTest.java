/*
 * Feeds MainActivity's WebView the callbacks a real page would trigger and checks the visible
 * result. Covered are the progress bar, URL and lock icon after a cancelled HTTP sign-in, the
 * fullscreen custom view, the idle-time reset, the wipe on leaving, and the offline dialog.
 * Callbacks are called directly on the WebViewClient and WebChromeClient that the activity
 * installed, with no real page load. idle() or the main looper's clock runs whatever the activity
 * posts. The calls list records which fake handler callbacks the activity invoked, in order.
 */
package com.lanretix.familysmile.mvno;

import static com.lanretix.familysmile.mvno.MainActivityGateTest.idle;
import static com.lanretix.familysmile.mvno.MainActivityGateTest.launch;
import static com.lanretix.familysmile.mvno.MainActivityGateTest.shownUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import util.DeviceUtils;

/** Page callbacks (cancelled sign-in, fullscreen video), idle reset, leave wipe, network state. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPageTest {
    private static final String PAGE = "https://www.allowed.example/secure";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    /**
     * Collects callback names from the fake handlers; its toString shows them in call order, for
     * example [cancel].
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void start() {
        TestState.licensed();
        controller = launch();
        activity = controller.get();
        web = activity.tabs.getActiveWebView();
        // Captured from the shadow, so tests can call the client's callbacks just as the WebView
        // would.
        client = shadowOf(web).getWebViewClient();
        web.loadUrl(PAGE);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void cancelledSignInLeavesThePageShown() {
        // Starting the page first shows the progress bar, so the test can prove the cancelled
        // dialog hides it again.
        client.onPageStarted(web, PAGE, null);
        assertEquals(View.VISIBLE, visibility(R.id.progress));
        client.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            // false means there are no stored credentials, so the activity has to ask with a
            // dialog.
            @Override public boolean useHttpAuthUsernamePassword() { return false; }
            @Override public void cancel() { calls.add("cancel"); }
        }, "www.allowed.example", "Members");
        // Cancelling the dialog, rather than pressing a button, is the path under test; the
        // handler's cancel must be called exactly once.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals("[cancel]", calls.toString());
        assertEquals(View.INVISIBLE, visibility(R.id.progress));
        assertEquals(PAGE, ((TextView) activity.findViewById(R.id.text_url)).getText().toString());
        // PAGE is an https URL, so the SSL icon stays visible after the sign-in is cancelled.
        assertEquals(View.VISIBLE, visibility(R.id.image_ssl));
    }

    @Test
    public void fullscreenVideoInAndOut() {
        View video = new View(activity);
        shadowOf(web).getWebChromeClient().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override public void onCustomViewHidden() { calls.add("hidden"); }
        });
        assertEquals(View.VISIBLE, visibility(R.id.custom));
        assertEquals(View.GONE, visibility(R.id.content));
        assertEquals(View.GONE, visibility(R.id.locationbar));
        // An identity check: the video view itself is the child of the custom container, not a
        // copy.
        assertTrue(video.getParent() == activity.findViewById(R.id.custom));

        // Back while fullscreen must leave the custom view and notify the callback instead of
        // navigating.
        activity.onBackPressed();
        assertEquals("[hidden]", calls.toString());
        assertEquals(View.GONE, visibility(R.id.custom));
        assertEquals(View.VISIBLE, visibility(R.id.content));
        assertEquals(View.VISIBLE, visibility(R.id.locationbar));
    }

    @Test
    public void idleTimeResetsTheBrowser() {
        // The delay is stored as a string of seconds; preferences are reloaded so AppPreferences
        // uses the 60 s value.
        DeviceUtils.getDefaultPreferences(activity).edit().putString("autoreset_idle_delay", "60").commit();
        AppPreferences.requireInstance().loadPreferences();
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        CookieManager.getInstance().setCookie(PAGE, "sid=1");
        idle();

        // 59 s stays under the 60 s delay, so nothing starts. Two more seconds reach 61 s and the
        // RESET intent is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent reset = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.lanretix.familysmile.mvno.RESET", reset.getAction());

        // The activity receives its own RESET intent as a new intent; that closes the extra tab,
        // loads the homepage and clears cookies.
        controller.newIntent(reset);
        idle();
        assertEquals(1, activity.tabs.getCount());
        assertEquals(AppPreferences.requireInstance().getHomepage(), shownUrl(activity));
        assertNull(CookieManager.getInstance().getCookie(PAGE));
    }

    @Test
    public void leavingTheAppWipesAndComesBackHome() {
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        CookieManager.getInstance().setCookie(PAGE, "sid=1");
        idle();
        // userLeaving before pause marks a leave by the user, the case that wipes: one tab with
        // nothing loaded and no cookies.
        controller.userLeaving().pause().stop();
        assertEquals(1, activity.tabs.getCount());
        assertNull(shownUrl(activity));
        assertNull(CookieManager.getInstance().getCookie(PAGE));

        // The homepage is loaded only when the activity comes back; while it is stopped, shownUrl
        // was null.
        controller.restart().start().resume();
        idle();
        assertEquals(AppPreferences.requireInstance().getHomepage(), shownUrl(activity));
    }

    @Test
    public void losingTheNetworkWhileLoadingShowsTheDialog() {
        client.onPageStarted(web, PAGE, null);
        // A null active network is how the shadow reports no connection; the broadcast is what
        // makes the activity notice it.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.err_title_no_network), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // still offline: the next page start warns again
        client.onPageStarted(web, PAGE, null);
        // The network is still null, so the next page start shows a new dialog rather than reusing
        // the dismissed one.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
