/*
 * Drives MainActivity's options menu, the location bar's context menu and the page's context menus
 * under Robolectric. Each item is checked by what it leaves behind: the intent it starts, the
 * clipboard text, the toast or the tab count. Every test starts licensed, with one tab showing
 * PAGE and a text/plain share target registered, so share items end in a chooser intent. Link
 * items need two steps in order: selecting the item, then delivering the WebView's href answer to
 * MainActivityHandler, which linkItem does. Started intents are read from a queue in launch order,
 * so each helper call consumes exactly one of them.
 */
package com.lanretix.familysmile.mvno;

import static com.lanretix.familysmile.mvno.MainActivityGateTest.idle;
import static com.lanretix.familysmile.mvno.MainActivityGateTest.launch;
import static com.lanretix.familysmile.mvno.MainActivityGateTest.shownUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Message;
import android.view.MenuItem;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lanretix.familysmile.mvno.downloads.DownloadsActivityV11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The options menu and the context menus of the location bar and the page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMenusTest {
    /**
     * Every item that passes on the current page is compared with this value, so it must stay the
     * URL loaded in start.
     */
    private static final String PAGE = "http://www.allowed.example/page";
    private MainActivity activity;
    private WebView web;

    @Before
    public void start() {
        TestState.licensed();
        activity = launch().get();
        web = activity.tabs.getActiveWebView();
        // Loaded before any menu is used, so the copy, share and bookmark items have a current URL
        // to pass on.
        web.loadUrl(PAGE);
        // an app that takes shared text is installed
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "com.example.messenger";
        sharer.activityInfo.name = "com.example.messenger.Share";
        // Gives ACTION_SEND with text/plain a resolvable target, so the share items have an app to
        // hand the text to.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
    }

    private Intent next() {
        // Pops the oldest unread started activity from the shadow's queue and returns null once
        // the queue is empty.
        return shadowOf(activity).getNextStartedActivity();
    }

    private ShadowActivity.IntentForResult nextForResult(Class<?> cls, int code) {
        // Checks both the target class and the request code, so the right screen started with a
        // different code still fails here.
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        assertEquals(code, r.requestCode);
        return r;
    }

    private String clip() {
        // Reads the text of the first item of the primary clip, which is what the copy items put
        // there.
        return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private String shared() {
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text travels inside the chooser's EXTRA_INTENT, so the wrapped intent is
        // unpacked before EXTRA_TEXT is read.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The page's context menu for a hit of the given type, as the platform builds it. */
    private ContextMenuBuilder pageMenu(int type, String extra) {
        // The hit test result decides which item groups the activity shows, so it has to be set
        // before onCreateContextMenu builds the menu.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, web, null);
        return menu;
    }

    /** A link item: the WebView answers requestFocusNodeHref with the link in message 101. */
    private void linkItem(ContextMenuBuilder menu, int id, String url) {
        MenuItem item = menu.findItem(id);
        assertTrue(item.isVisible());
        assertTrue(activity.onContextItemSelected(item));
        // arg1 carries the menu item id so the handler knows which action the href answer belongs
        // to. For example, 101 with R.id.menu_anchor_copy and a url copies that link.
        Message href = Message.obtain(null, 101, id, 0);
        href.getData().putString("url", url);
        href.getData().putString("title", "Link");
        new MainActivityHandler(activity).handleMessage(href);
        // Lets posted work, such as a new tab's page load, run before the caller asserts.
        idle();
    }

    @Test
    public void optionsMenuItems() {
        ShadowActivity s = shadowOf(activity);
        s.clickMenuItem(R.id.menu_preferences);
        // Settings receives the current page in its url extra and is started for a result with
        // request code 3.
        assertEquals(PAGE, nextForResult(SettingsActivity.class, 3).intent.getStringExtra("url"));
        s.clickMenuItem(R.id.menu_bookmarks);
        Intent bookmarks = nextForResult(BookmarksActivity.class, 1).intent;
        assertEquals(PAGE, bookmarks.getStringExtra("url"));
        // The default passed here is false, so this assert shows the activity set can_create_new
        // itself.
        assertTrue(bookmarks.getBooleanExtra("can_create_new", false));
        s.clickMenuItem(R.id.menu_add_bookmark);
        Intent add = next();
        assertEquals(AddBookmarkActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(PAGE, add.getBundleExtra("bookmark").getString("url"));
        s.clickMenuItem(R.id.menu_share);
        assertEquals(PAGE, shared());
        s.clickMenuItem(R.id.menu_downloads);
        // At the runner's default SDK level, the downloads item starts the platform VIEW_DOWNLOADS
        // action; the last test covers SDK 28.
        assertEquals("android.intent.action.VIEW_DOWNLOADS", next().getAction());
        s.clickMenuItem(R.id.menu_regist_member);
        Intent member = next();
        assertEquals("com.lanretix.familysmile.mvno.ISSUBSCRIBER", member.getAction());
        assertEquals("regist_start", member.getStringExtra("sequence"));
        s.clickMenuItem(R.id.menu_stop);
        // menu_stop reports back only through a toast, so the latest toast text is what gets
        // checked.
        assertEquals(activity.getString(R.string.msg_stopping), ShadowToast.getTextOfLatestToast());
        s.clickMenuItem(R.id.menu_new);
        // One tab from launch plus the new one makes 2.
        assertEquals(2, activity.tabs.getCount());
    }

    @Test
    public void contextMenus() {
        // location bar
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The location bar view selects the location menu, whose copy and share items act on the
        // current page.
        activity.onCreateContextMenu(menu, activity.findViewById(R.id.locationbar), null);
        activity.onContextItemSelected(menu.findItem(R.id.location_menu_copy));
        assertEquals(PAGE, clip());
        activity.onContextItemSelected(menu.findItem(R.id.location_menu_share));
        assertEquals(PAGE, shared());

        // link
        String link = "http://www.allowed.example/linked";
        menu = pageMenu(WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
        // An anchor hit hides the image items; the image block below checks the reverse.
        assertFalse(menu.findItem(R.id.menu_image_save).isVisible());
        linkItem(menu, R.id.menu_anchor_copy, link);
        assertEquals(link, clip());
        linkItem(menu, R.id.menu_anchor_share, link);
        assertEquals(link, shared());
        linkItem(menu, R.id.menu_anchor_bookmark, link);
        assertEquals(link, next().getBundleExtra("bookmark").getString("url"));
        // Open replaces the current tab's page. open_new adds a tab and uses a different URL so
        // the new tab's page can be told apart.
        linkItem(menu, R.id.menu_anchor_open, link);
        assertEquals(link, shownUrl(activity));
        linkItem(menu, R.id.menu_anchor_open_new, link + "2");
        assertEquals(2, activity.tabs.getCount());
        assertEquals(link + "2", shownUrl(activity));

        // image: view opens it in a new tab
        String image = "http://www.allowed.example/cat.png";
        menu = pageMenu(WebView.HitTestResult.IMAGE_TYPE, image);
        assertFalse(menu.findItem(R.id.menu_anchor_open).isVisible());
        assertTrue(menu.findItem(R.id.menu_image_save).isVisible());
        // Image, phone and mail items go through the menu's own dispatch with no href round trip;
        // they act on the hit's extra directly.
        menu.performIdentifierAction(R.id.menu_image_view, 0);
        idle();
        // Three tabs: the launch tab, the link opened in a new tab, and this image.
        assertEquals(3, activity.tabs.getCount());
        assertEquals(image, shownUrl(activity));

        // phone number
        menu = pageMenu(WebView.HitTestResult.PHONE_TYPE, "0312345678");
        menu.performIdentifierAction(R.id.menu_phone_dial, 0);
        // Dial builds a tel: URI from the number exactly as the hit gave it.
        assertEquals("tel:0312345678", next().getDataString());
        menu.performIdentifierAction(R.id.menu_phone_add, 0);
        assertEquals("0312345678", next().getStringExtra("phone"));
        menu.performIdentifierAction(R.id.menu_phone_copy, 0);
        assertEquals("0312345678", clip());

        // mail address
        menu = pageMenu(WebView.HitTestResult.EMAIL_TYPE, "kid@example.com");
        menu.performIdentifierAction(R.id.menu_mail_send, 0);
        assertEquals("mailto:kid@example.com", next().getDataString());
        menu.performIdentifierAction(R.id.menu_mail_copy, 0);
        assertEquals("kid@example.com", clip());
    }

    @Test
    public void downloadsItemBeforeQOpensTheDownloadsList() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed by reflection and restored in finally;
        // otherwise 28 would carry over into later tests in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            shadowOf(activity).clickMenuItem(R.id.menu_downloads);
            // Below Q the item opens DownloadsActivityV11 for a result with request code 2 instead
            // of the platform action.
            nextForResult(DownloadsActivityV11.class, 2);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
