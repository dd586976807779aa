/*
 * Checks the rows that browsing and the BookmarkDatabase calls leave in NSDBProvider: visits,
 * titles, visit counts, favicons, bookmark types, history clearing, default bookmarks and folder
 * deletion. As the assertions use them, the columns read by index are 1 type, 2 parent, 3
 * position, 4 title, 6 visit count and 9 favicon. The type values seen here are 0 for a page only
 * in history, 1 for a bookmark, 2 for a folder and 3 for a bookmark that has also been visited.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The NSDBProvider store as the page tasks write it. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkDatabaseTest {

    /**
     * Finds the row for a URL and fails the test, naming the URL, when there is none. The caller
     * must close the returned cursor.
     */
    private static Cursor row(ContentResolver r, String url) {
        Cursor c = r.query(NSDBProvider.CONTENT_URI, null, "url=?", new String[] {url}, null);
        assertTrue(url, c.moveToFirst());
        return c;
    }

    /** A page the tab shows, reported by its WebView: visit, title, icon. */
    private static void visit(WebView web, String url, String title) {
        // Each step goes through the clients the tab installed on its WebView, so the page tasks
        // receive them as they would from a page. Idling at the end lets those tasks finish
        // writing before any row is read.
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, url, false);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
        shadowOf(web).getWebChromeClient().onReceivedIcon(web, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        MainActivityGateTest.idle();
    }

    @Test
    public void browsingRecordsPagesWhileHistoryIsRemembered() {
        TestState.licensed();
        MainActivity a = MainActivityGateTest.launch().get();
        ContentResolver r = a.getContentResolver();
        WebView web = a.tabs.getActiveWebView();
        visit(web, "http://www.allowed.example/page", "Allowed");
        // Visiting the same URL twice updates one row instead of adding a second, which is why
        // column 6 reads 2.
        visit(web, "http://www.allowed.example/page", "Allowed");
        Cursor c = row(r, "http://www.allowed.example/page");
        assertEquals(0, c.getInt(1));
        assertEquals("Allowed", c.getString(4));
        assertEquals(2, c.getInt(6));
        assertTrue(c.getBlob(9).length > 0);
        c.close();

        // "remember history" switched off on the settings screen
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The change goes through the settings screen's own listener, and pause takes that screen
        // out of the foreground before browsing continues. A page visited after that leaves no row
        // at all.
        settings.get().onPreferenceChange(settings.get().findPreference("remember_history"), Boolean.FALSE);
        settings.pause();
        visit(web, "http://www.allowed.example/other", "Other");
        assertEquals(-1, BookmarksActivityTest.idOf(r, "http://www.allowed.example/other"));
    }

    @Test
    public void visitsKeepBookmarkNamesAndFavicons() {
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        // recordVisit returns true when it writes a row for the page.
        assertTrue(BookmarkDatabase.recordVisit(r, "Page A", "http://a.example/"));

        // a visited bookmark keeps the name the user gave it
        BookmarkDatabase.appendBookmark(r, 1, 0, "Mine", "http://b.example/");
        // A visit to a URL already saved as a type 1 bookmark turns it into type 3 and keeps the
        // stored title rather than the page's title.
        BookmarkDatabase.recordVisit(r, "Other", "http://b.example/");
        Cursor c = row(r, "http://b.example/");
        assertEquals(3, c.getInt(1));
        assertEquals("Mine", c.getString(4));
        c.close();
        // Both the plain history row and the visited bookmark count as history, which gives 2.
        assertEquals(2, BookmarkDatabase.countHistory(r));

        // the favicon lands on the page row whatever the query string
        BookmarkDatabase.saveFavicon(r, "http://a.example/?q=1", null,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        c = row(r, "http://a.example/");
        assertTrue(c.getBlob(9).length > 0);
        c.close();

        // about:blank is not recorded, and the call returns false.
        assertFalse(BookmarkDatabase.recordVisit(r, "", "about:blank"));

        // clearing history drops plain history and keeps the bookmark
        BookmarkDatabase.clearHistory(r);
        assertEquals(0, BookmarkDatabase.countHistory(r));
        c = row(r, "http://b.example/");
        // The count drops to zero, while the visited bookmark loses only its history part and goes
        // back to type 1.
        assertEquals(1, c.getInt(1));
        c.close();
    }

    @Test
    public void browserAddsTwoDefaultBookmarksOnce() {
        FamilySmile app = TestState.licensed();
        // Launching twice still leaves exactly two bookmarks, so the second launch does not insert
        // the defaults again.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        Cursor c = BookmarkDatabase.queryBookmarks(app.getContentResolver());
        assertEquals(2, c.getCount());
        c.close();
        row(app.getContentResolver(), "http://www.isp.example/").close();
        row(app.getContentResolver(), "https://www.isp.example/mobile/support/").close();
    }

    @Test
    public void deletingFolderKeepsVisitedBookmarkAsHistory() {
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        // The folder gets an empty URL so that idOf(r, "") can find it.
        BookmarkDatabase.appendBookmark(r, 2, 0, "News", "");
        int news = BookmarksActivityTest.idOf(r, "");
        BookmarkDatabase.appendBookmark(r, 1, news, "Paper", "http://paper.example/");
        BookmarkDatabase.appendBookmark(r, 1, news, "Radio", "http://radio.example/");
        // Radio is also visited and becomes type 3, while Paper stays a plain bookmark.
        BookmarkDatabase.recordVisit(r, "Radio", "http://radio.example/");
        BookmarkDatabase.appendBookmark(r, 1, 0, "Shop", "http://shop.example/");
        Cursor c = row(r, "http://shop.example/");
        int shopPosition = c.getInt(3);
        c.close();

        // Deleting the folder removes its unvisited bookmark and keeps the visited one as type 0
        // history. It also moves the later root row, Shop, up one position.
        assertTrue(BookmarkDatabase.deleteBookmark(RuntimeEnvironment.getApplication(), news));
        assertEquals(-1, BookmarksActivityTest.idOf(r, "http://paper.example/"));
        assertEquals(0, BookmarksActivityTest.column(r, "http://radio.example/", 1));
        // the gap the folder left is closed
        c = row(r, "http://shop.example/");
        assertEquals(shopPosition - 1, c.getInt(3));
        c.close();
    }
}
