package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Links from other apps once registered: WebIntentFilterActivity hands them to the browser. */
@RunWith(RobolectricTestRunner.class)
public class WebIntentFilterActivityTest {

    @Test
    public void webLinksAreForwardedToTheBrowser() {
        for (String link : new String[] {"https://news.example/a?b=1", "fsbrowser:http://news.example/"}) {
            WebIntentFilterActivity activity = Robolectric.buildActivity(WebIntentFilterActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get();

            Intent forwarded = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
            assertEquals(Intent.ACTION_VIEW, forwarded.getAction());
            assertEquals(link, forwarded.getDataString());
            assertTrue(activity.isFinishing());
        }
    }
}
