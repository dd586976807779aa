package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** PageLoadTask: a URL the category server puts in a blocked category shows the block page. */
@RunWith(RobolectricTestRunner.class)
public class BrowserBlockPageTest {

    @Test
    public void blockedUrlShowsBlockPageWithUrlAndCategory() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestState.licensed();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = activity.tabs.getActiveWebView();

        // news is not in the term's preset (junior): it loads.
        new UrlLoadTask(activity, "http://news.example/today", false).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://news.example/today", shadowOf(web).getLastLoadedUrl());

        // casino.example is "gambling", blocked by junior.
        new UrlLoadTask(activity, "http://casino.example/play?x=1", false).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/block/block.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/block/block.html");
        assertEquals("javascript:setBlockData('http\\u003a\\u002f\\u002fcasino\\u002eexample\\u002fplay\\u003fx\\u003d1',"
                + " 'gambling');", shadowOf(web).getLastLoadedUrl());

        try (InputStream in = activity.getAssets().open("block/block.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains("function setBlockData(url, category)"));
        }
    }
}
