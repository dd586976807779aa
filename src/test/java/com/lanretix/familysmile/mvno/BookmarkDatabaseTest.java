package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The NSDBProvider store as the page tasks write it (job 4). */
@RunWith(RobolectricTestRunner.class)
public class BookmarkDatabaseTest {

    private static Cursor row(ContentResolver r, String url) {
        Cursor c = r.query(NSDBProvider.CONTENT_URI, null, "url=?", new String[] {url}, null);
        assertTrue(url, c.moveToFirst());
        return c;
    }

    @Test
    public void recordsVisitsTitlesAndFavicons() {
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        // first visit: a history row titled with the URL until the page gives a title
        assertTrue(BookmarkDatabase.recordVisit(r, "", "http://a.example/"));
        BookmarkDatabase.touchUrl(r, "Page A", "http://a.example/");
        assertTrue(BookmarkDatabase.recordVisit(r, "Page A", "http://a.example/"));
        Cursor c = row(r, "http://a.example/");
        assertEquals(0, c.getInt(1));
        assertEquals("Page A", c.getString(4));
        assertEquals(2, c.getInt(6));
        c.close();

        // a visited bookmark keeps the name the user gave it
        BookmarkDatabase.appendBookmark(r, 1, 0, "Mine", "http://b.example/");
        BookmarkDatabase.recordVisit(r, "Other", "http://b.example/");
        c = row(r, "http://b.example/");
        assertEquals(3, c.getInt(1));
        assertEquals("Mine", c.getString(4));
        c.close();
        assertEquals(2, BookmarkDatabase.countHistory(r));

        // the favicon lands on the page row whatever the query string
        BookmarkDatabase.saveFavicon(r, "http://a.example/?q=1", null,
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        c = row(r, "http://a.example/");
        assertTrue(c.getBlob(9).length > 0);
        c.close();

        assertFalse(BookmarkDatabase.recordVisit(r, "", "about:blank"));

        // clearing history drops plain history and keeps the bookmark
        BookmarkDatabase.clearHistory(r);
        assertEquals(0, BookmarkDatabase.countHistory(r));
        c = row(r, "http://b.example/");
        assertEquals(1, c.getInt(1));
        c.close();
    }

    @Test
    public void browserAddsTwoDefaultBookmarksOnce() {
        FamilySmile app = TestState.licensed();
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
        BookmarkDatabase.appendBookmark(r, 2, 0, "News", "");
        int news = BookmarksActivityTest.idOf(r, "");
        BookmarkDatabase.appendBookmark(r, 1, news, "Paper", "http://paper.example/");
        BookmarkDatabase.appendBookmark(r, 1, news, "Radio", "http://radio.example/");
        BookmarkDatabase.recordVisit(r, "Radio", "http://radio.example/");
        BookmarkDatabase.appendBookmark(r, 1, 0, "Shop", "http://shop.example/");
        Cursor c = row(r, "http://shop.example/");
        int shopPosition = c.getInt(3);
        c.close();

        assertTrue(BookmarkDatabase.deleteBookmark(RuntimeEnvironment.getApplication(), news));
        assertEquals(-1, BookmarksActivityTest.idOf(r, "http://paper.example/"));
        assertEquals(0, BookmarksActivityTest.column(r, "http://radio.example/", 1));
        // the gap the folder left is closed
        c = row(r, "http://shop.example/");
        assertEquals(shopPosition - 1, c.getInt(3));
        c.close();
    }
}
