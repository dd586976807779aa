/*
 * Checks that a view link sent to WebIntentFilterActivity is passed on unchanged to MainActivity,
 * which then shows the matching URL in the browser that is already running. The test launches one
 * browser and reuses it for both links. The final tab count of one therefore shows that forwarded
 * links load in the existing tab and never open a new one.
 */
package com.lanretix.familysmile.mvno;

import static com.lanretix.familysmile.mvno.MainActivityGateTest.idle;
import static com.lanretix.familysmile.mvno.MainActivityGateTest.launch;
import static com.lanretix.familysmile.mvno.MainActivityGateTest.shownUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Links from other apps once registered: WebIntentFilterActivity hands them to the browser. */
@RunWith(RobolectricTestRunner.class)
public class WebIntentFilterActivityTest {

    @Test
    public void webLinksAreForwardedToTheBrowserWhichLoadsThem() {
        TestState.licensed();
        ActivityController<MainActivity> browser = launch();
        // Each pair is the incoming link and the URL the browser must show. The fsbrowser prefix
        // is dropped, while a plain https link with a query passes through as it is.
        String[][] links = {{"fsbrowser://http://www.allowed.example/x", "http://www.allowed.example/x"},
                {"https://www.allowed.example/a?b=1", "https://www.allowed.example/a?b=1"}};
        for (String[] link : links) {
            WebIntentFilterActivity activity = Robolectric.buildActivity(WebIntentFilterActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link[0]))).create().get();

            Intent forwarded = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
            assertEquals(Intent.ACTION_VIEW, forwarded.getAction());
            assertEquals(link[0], forwarded.getDataString());
            assertTrue(activity.isFinishing());

            // newIntent hands the forward to the running browser rather than building a second
            // one, and idle lets queued main-thread work finish before the shown URL is read.
            browser.newIntent(forwarded);
            idle();
            assertEquals(link[1], shownUrl(browser.get()));
        }
        assertEquals(1, browser.get().tabs.getCount());
    }
}
