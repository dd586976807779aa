/*
 * Exercises BookmarksActivity, the two-tab screen for bookmarks and history, with rows written
 * through BookmarkDatabase before the screen opens. Each test opens the screen with the current
 * page's title and URL, then idles the main looper so the loader's cursor reaches the adapters. It
 * then calls list clicks, context menus, the history star and the clear option directly through
 * the activity's listeners and public adapters. Results are read from the activity's result
 * intent, the editor intents it starts, the toasts and the rows left in the store. The static
 * column and idOf helpers are also used by the other bookmark tests to look rows up by URL.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/** The bookmarks and history screen as the browser menu opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookmarksActivityTest.FrameworkTabHost.class)
public class BookmarksActivityTest {
    /** Robolectric hands TabActivity a bare TabHost; the screen inflates into the framework's one. */
    @Implements(TabActivity.class)
    public static class FrameworkTabHost extends ShadowTabActivity {
        /**
         * The real TabActivity instance behind this shadow, which Robolectric fills in.
         */
        @RealObject private TabActivity real;

        @Implementation
        protected TabHost getTabHost() {
            return Reflector.reflector(Real.class, real).getTabHost();
        }

        @ForType(TabActivity.class)
        interface Real {
            @Direct
            TabHost getTabHost();
        }
    }

    private Context app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Loaders run their query inline; the result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The application returned by TestState.restart supplies the resolver that every test
        // seeds rows through.
        app = TestState.restart();
        resolver = app.getContentResolver();
    }

    /** Column col (0 id, 1 type) of the row with this URL, -1 when there is none. */
    static int column(ContentResolver resolver, String url, int col) {
        // The URL is matched through a bound argument, and when several rows share it, the first
        // row returned is used.
        Cursor c = resolver.query(NSDBProvider.CONTENT_URI, null, "url=?", new String[] {url}, null);
        // The cursor is closed before returning, so callers get only the int.
        int value = c.moveToFirst() ? c.getInt(col) : -1;
        c.close();
        return value;
    }

    /**
     * Column 0 is the row id.
     */
    static int idOf(ContentResolver resolver, String url) {
        return column(resolver, url, 0);
    }

    private BookmarksActivity open() {
        // These extras name the page on screen, which row 0 of the bookmark list later hands to
        // the editor.
        Intent intent = new Intent(app, BookmarksActivity.class)
                .putExtra("title", "Current").putExtra("url", "http://current.example/");
        BookmarksActivity a = Robolectric.buildActivity(BookmarksActivity.class, intent).setup().get();
        // Idling the main looper delivers the loader's result, so the lists are filled before the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void click(ListView list, int position) {
        // Passes the position as the id as well and no view, so the listener has to work from the
        // position alone.
        list.getOnItemClickListener().onItemClick(list, null, position, position);
    }

    @Test
    public void opensBookmarksAndWalksFolders() {
        BookmarkDatabase.appendBookmark(resolver, 2, 0, "News", "");
        BookmarkDatabase.appendBookmark(resolver, 1, 0, "Shop", "http://shop.example/");
        // News is the only row with an empty URL, so idOf finds it by that.
        int news = idOf(resolver, "");
        BookmarkDatabase.appendBookmark(resolver, 1, news, "Paper", "http://paper.example/");
        BookmarksActivity a = open();
        ListView list = (ListView) a.findViewById(R.id.list_bookmarks);

        // header row + News + Shop; the folder opens in place with a back row
        assertEquals(3, list.getAdapter().getCount());
        // Opening News keeps the count at 3: the header, the back row, and Paper at position 2.
        click(list, 1);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Paper", ((BookmarkItem) list.getAdapter().getItem(2)).title);
        // Inside a folder, Back is consumed and returns to the parent list, where News is again at
        // position 1. The screen does not close.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("News", ((BookmarkItem) list.getAdapter().getItem(1)).title);
        assertFalse(a.isFinishing());

        // row 0 offers the current page to the editor
        click(list, 0);
        // Row 0 starts the editor for a result, carrying the URL that open() supplied.
        Intent editor = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AddBookmarkActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("http://current.example/", editor.getBundleExtra("bookmark").getString("url"));

        // Clicking the Shop bookmark at the root ends the screen with RESULT_OK and the URL as the
        // result data.
        click(list, 2);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("http://shop.example/", shadowOf(a).getResultIntent().getDataString());
    }

    @Test
    public void bookmarkContextMenu() {
        BookmarkDatabase.appendBookmark(resolver, 2, 0, "News", "");
        BookmarkDatabase.appendBookmark(resolver, 1, 0, "Shop", "http://shop.example/");
        BookmarksActivity a = open();
        ListView list = (ListView) a.findViewById(R.id.list_bookmarks);

        ContextMenuBuilder folderMenu = new ContextMenuBuilder(a);
        // getView(1) gives the News folder row. Its menu hides Open but keeps Edit.
        a.onCreateContextMenu(folderMenu, a.bookmarkAdapter.getView(1, null, list), null);
        assertFalse(folderMenu.findItem(R.id.bookmarks_menu_open).isVisible());
        assertTrue(folderMenu.findItem(R.id.bookmarks_menu_edit).isVisible());

        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateContextMenu(menu, a.bookmarkAdapter.getView(2, null, list), null);
        // A bookmark's menu is headed with its title and offers both Open and Open in new window.
        assertEquals("Shop", menu.getHeaderTitle().toString());
        assertTrue(menu.findItem(R.id.bookmarks_menu_open).isVisible());
        assertTrue(menu.findItem(R.id.bookmarks_menu_open_new).isVisible());

        // Copy puts the URL on the clipboard as text.
        a.onContextItemSelected(menu.findItem(R.id.bookmarks_menu_copy));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://shop.example/", clip.getText().toString());

        // Set as homepage stores the URL in AppPreferences and confirms with a toast.
        a.onContextItemSelected(menu.findItem(R.id.bookmarks_menu_homepage));
        assertEquals("http://shop.example/", AppPreferences.requireInstance().getHomepage());
        assertEquals(app.getString(R.string.bookmarks_msg_homepage), ShadowToast.getTextOfLatestToast());

        // an id no case handles goes to the base class
        assertFalse(a.onContextItemSelected(new RoboMenuItem(R.id.history_menu_clear)));

        // Edit starts the editor with the edit flag and the row's id, so the editor updates the
        // row instead of inserting a new one.
        a.onContextItemSelected(menu.findItem(R.id.bookmarks_menu_edit));
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(edit.getBooleanExtra("edit", false));
        assertEquals(idOf(resolver, "http://shop.example/"), edit.getBundleExtra("bookmark").getInt("id"));

        a.onContextItemSelected(menu.findItem(R.id.bookmarks_menu_delete));
        // Idling lets the list reload after the delete, which leaves the header and News, 2 rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.bookmark_msg_delete_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, idOf(resolver, "http://shop.example/"));
        assertEquals(2, list.getAdapter().getCount());

        ContextMenuBuilder again = new ContextMenuBuilder(a);
        // Deleting the folder at position 1 shows the folder message, and the screen stays open.
        a.onCreateContextMenu(again, a.bookmarkAdapter.getView(1, null, list), null);
        a.onContextItemSelected(again.findItem(R.id.bookmarks_menu_delete));
        assertEquals(app.getString(R.string.folder_msg_delete_ok), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // a view without a row tag gets no menu
        ContextMenuBuilder none = new ContextMenuBuilder(a);
        a.onCreateContextMenu(none, new View(a), null);
        assertEquals(0, none.size());
    }

    @Test
    public void historyStarContextMenuAndClear() {
        BookmarkDatabase.recordVisit(resolver, "Zoo", "http://zoo.example/");
        BookmarksActivity a = open();
        a.getTabHost().setCurrentTabByTag("tabHistory");
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.list_history);
        assertEquals(1, a.historyAdapter.getGroupCount());
        assertEquals(1, a.historyAdapter.getChildrenCount(0));

        // the star turns the history row into a bookmark and back
        View row = a.historyAdapter.getChildView(0, 0, true, null, list);
        // The star checkbox turns the history row into a bookmark, and its type goes from 0 to 3.
        row.findViewById(R.id.check_bookmark).performClick();
        assertEquals(app.getString(R.string.bookmark_msg_add_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(3, column(resolver, "http://zoo.example/", 1));
        // Idling lets the history list reload with the new type before the row is bound again.
        shadowOf(Looper.getMainLooper()).idle();
        // Passing the same row view back as convertView binds the reloaded data, so the second
        // click removes the bookmark and the type returns to 0.
        a.historyAdapter.getChildView(0, 0, true, row, list).findViewById(R.id.check_bookmark).performClick();
        assertEquals(app.getString(R.string.bookmark_msg_delete_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(0, column(resolver, "http://zoo.example/", 1));
        shadowOf(Looper.getMainLooper()).idle();

        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // The history row's menu is headed with the page title, and its Bookmark item starts the
        // editor filled in with the page URL.
        a.onCreateContextMenu(menu, a.historyAdapter.getChildView(0, 0, true, null, list), null);
        assertEquals("Zoo", menu.getHeaderTitle().toString());
        a.onContextItemSelected(menu.findItem(R.id.history_menu_bookmark));
        Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("http://zoo.example/", add.getBundleExtra("bookmark").getString("url"));

        // clear history behind its confirmation
        a.onOptionsItemSelected(new RoboMenuItem(R.id.history_menu_clear));
        // The positive button of the confirmation dialog clears history. After idling, the history
        // tab has no groups left, and the screen has set no result intent.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, BookmarkDatabase.countHistory(resolver));
        assertEquals(0, a.historyAdapter.getGroupCount());
        assertNull(shadowOf(a).getResultIntent());
    }

    @Test
    public void historyRowOpensPage() {
        BookmarkDatabase.recordVisit(resolver, "Zoo", "http://zoo.example/");
        BookmarksActivity a = open();
        a.getTabHost().setCurrentTabByTag("tabHistory");
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = (ExpandableListView) a.findViewById(R.id.list_history);
        // A click on the first position of the history list returns that page's URL with
        // RESULT_OK.
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("http://zoo.example/", shadowOf(a).getResultIntent().getDataString());

        // "open in new window" from the row's menu sends the page back for a new tab
        BookmarksActivity b = open();
        // The second screen also has to switch to the history tab and idle before its adapter
        // holds the Zoo row.
        b.getTabHost().setCurrentTabByTag("tabHistory");
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(b);
        b.onCreateContextMenu(menu, b.historyAdapter.getChildView(0, 0, true, null, list), null);
        b.onContextItemSelected(menu.findItem(R.id.history_menu_open_new));
        assertTrue(b.isFinishing());
        assertEquals("http://zoo.example/", shadowOf(b).getResultIntent().getDataString());
        assertTrue(shadowOf(b).getResultIntent().getBooleanExtra("new", false));
    }
}
