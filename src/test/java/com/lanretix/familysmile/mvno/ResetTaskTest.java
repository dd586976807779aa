/*
 * Checks that delivering the RESET intent to a running MainActivity closes the extra tabs, loads
 * the homepage again and removes cookies. The licensed app is started first and a second tab and a
 * cookie are added. The intent is then sent and the main looper drained before the state is read.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The browser reset: the RESET intent runs ResetTask. */
@RunWith(RobolectricTestRunner.class)
public class ResetTaskTest {

    @After
    public void dropSingletons() {
        TestState.dropSingletons();
    }

    @Test
    public void resetClearsWebDataAndLeavesOneHomepageTab() {
        // Runs AsyncTask background work inline on the caller, so draining the main looper is all
        // the task needs to finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestState.licensed();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.openNewTab("http://news.example/");
        CookieManager.getInstance().setCookie("http://news.example/", "seen=1");
        // The started activity already has its homepage tab, so one opened tab makes two.
        assertEquals(2, activity.tabs.getCount());

        controller.newIntent(new Intent("com.lanretix.familysmile.mvno.RESET"));
        ShadowLooper.idleMainLooper();

        assertEquals(1, activity.tabs.getCount());
        assertEquals(AppPreferences.requireInstance().getHomepage(),
                shadowOf(activity.tabs.getActiveWebView()).getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie("http://news.example/"));
    }
}
