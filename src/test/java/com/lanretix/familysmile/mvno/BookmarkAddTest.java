/*
 * Drives AddBookmarkActivity and BookmarkFoldersActivity in Robolectric against the NSDBProvider
 * rows that BookmarkDatabase writes. Each test seeds rows with appendBookmark and opens the editor
 * with an intent built by editor. It then fills and submits the form through save and checks field
 * errors, toasts, the activity result and the stored columns. Rows are looked up again by URL
 * through the BookmarksActivityTest helpers, so every seeded row, folders included, gets its own
 * URL string. In these tests type 1 rows are bookmarks and type 2 rows are folders, and the folder
 * editor hides its URL field.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Adding and editing bookmarks and folders and picking their folder. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkAddTest {
    private Context app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /**
     * Packs the five values the editor reads into one Bundle under the "bookmark" extra. The tests
     * pass id 0 and parent 0 for a new entry at the root. A caller that changes an existing row
     * adds the "edit" flag itself.
     */
    private static Intent editor(Context c, String title, String url, int id, int parentId, int type) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("url", url);
        b.putInt("id", id);
        b.putInt("parent_id", parentId);
        b.putInt("type", type);
        return new Intent(c, AddBookmarkActivity.class).putExtra("bookmark", b);
    }

    private static AddBookmarkActivity start(Intent intent) {
        return Robolectric.buildActivity(AddBookmarkActivity.class, intent).setup().get();
    }

    /**
     * Sets both text fields before clicking OK, because the editor checks the values present at
     * click time. A failed check leaves the activity open, so save can be called again on the same
     * instance.
     */
    private static void save(AddBookmarkActivity a, String title, String url) {
        ((EditText) a.findViewById(R.id.edit_title)).setText(title);
        ((EditText) a.findViewById(R.id.edit_url)).setText(url);
        a.findViewById(R.id.button_ok).performClick();
    }

    @Test
    public void checksTitleAndUrlThenSaves() {
        // The seeded Shop URL is what the duplicate check is tested against further down.
        BookmarkDatabase.appendBookmark(resolver, 1, 0, "Shop", "http://shop.example/");
        AddBookmarkActivity a = start(editor(app, "Zoo", "http://zoo.example/", 0, 0, 1));
        assertEquals("Zoo", ((EditText) a.findViewById(R.id.edit_title)).getText().toString());

        // A title of a single space is rejected as empty, just like the empty URL, and both fields
        // carry their error at the same time.
        save(a, " ", "");
        EditText title = (EditText) a.findViewById(R.id.edit_title);
        EditText url = (EditText) a.findViewById(R.id.edit_url);
        assertEquals(app.getString(R.string.bookmarks_err_title_empty), title.getError().toString());
        assertEquals(app.getString(R.string.bookmarks_err_url_empty), url.getError().toString());
        // A new bookmark that reuses an existing row's URL gets the duplicate error on the URL
        // field, and the activity stays open.
        save(a, "Shop 2", "http://shop.example/");
        assertEquals(app.getString(R.string.bookmark_msg_url_same_error), url.getError().toString());
        assertFalse(a.isFinishing());

        save(a, "Zoo", "http://zoo.example/");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(app.getString(R.string.bookmark_msg_save_ok), ShadowToast.getTextOfLatestToast());
        // Column 1 is the row type, so the value 1 confirms the saved row is a plain bookmark.
        assertEquals(1, BookmarksActivityTest.column(resolver, "http://zoo.example/", 1));
    }

    @Test
    public void editsBookmarkInPlace() {
        BookmarkDatabase.appendBookmark(resolver, 1, 0, "Shop", "http://shop.example/");
        int id = BookmarksActivityTest.idOf(resolver, "http://shop.example/");
        // The "edit" flag together with the row's real id makes the save update that row instead
        // of inserting a new one, which is why its unchanged URL passes the duplicate check.
        AddBookmarkActivity a = start(editor(app, "Shop", "http://shop.example/", id, 0, 1)
                .putExtra("edit", true));
        // its own URL is not a duplicate
        save(a, "Shop renamed", "http://shop.example/");
        assertEquals(app.getString(R.string.bookmark_msg_update_ok), ShadowToast.getTextOfLatestToast());
        Cursor c = resolver.query(NSDBProvider.CONTENT_URI, null, "id=" + id, null, null);
        c.moveToFirst();
        // Column 4 holds the title, so the rename shows up on the same id.
        assertEquals("Shop renamed", c.getString(4));
        c.close();
    }

    @Test
    public void refusesFolderBeyondFiveLevels() {
        // Builds a chain with F1 at the root down to F4, each folder appended under the id of the
        // one before it. At the end, parent holds F4's id, found through its lookup URL "f"+i.
        int parent = 0;
        for (int i = 1; i <= 4; i++) {
            BookmarkDatabase.appendBookmark(resolver, 2, parent, "F" + i, "f" + i);
            parent = BookmarksActivityTest.idOf(resolver, "f" + i);
        }
        // A new folder under F4 would sit below four folders. The editor refuses that save with
        // the layer-over toast, so no F5 row is ever written.
        AddBookmarkActivity a = start(editor(app, "", "", 0, parent, 2));
        assertTrue(a.findViewById(R.id.edit_url).getVisibility() != View.VISIBLE);
        ((EditText) a.findViewById(R.id.edit_title)).setText("F5");
        a.findViewById(R.id.button_ok).performClick();
        assertEquals(app.getString(R.string.folder_msg_save_ng_layer_over), ShadowToast.getTextOfLatestToast());
        Cursor c = resolver.query(NSDBProvider.CONTENT_URI, null, "title='F5'", null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void picksFolderThroughFolderList() {
        BookmarkDatabase.appendBookmark(resolver, 2, 0, "News", "n");
        int news = BookmarksActivityTest.idOf(resolver, "n");
        BookmarkDatabase.appendBookmark(resolver, 2, news, "Local", "l");
        int local = BookmarksActivityTest.idOf(resolver, "l");
        BookmarkDatabase.appendBookmark(resolver, 2, 0, "Sport", "s");
        AddBookmarkActivity a = start(editor(app, "Zoo", "http://zoo.example/", 0, 0, 1));

        Spinner spinner = (Spinner) a.findViewById(R.id.spinner_folder);
        // A down and an up at the same instant and point count as a tap. On the folder spinner,
        // the tap starts the folder picker for a result rather than showing a dropdown.
        long t = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BookmarkFoldersActivity.class.getName(), pick.getComponent().getClassName());

        BookmarkFoldersActivity f = Robolectric.buildActivity(BookmarkFoldersActivity.class, pick).setup().get();
        ListView list = (ListView) f.findViewById(R.id.bookmark_folder_list_view);
        // root, News, its child Local one level deeper, Sport; the root is the current choice
        assertEquals(4, list.getAdapter().getCount());
        // Positions 1 and 2 are News and Local. The child's title is indented further than its
        // parent's, one step for each level.
        TextView upper = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text_title);
        TextView child = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.text_title);
        assertEquals("Local", child.getText().toString());
        assertTrue(child.getPaddingLeft() > upper.getPaddingLeft());
        // The check mark on row 0 shows the root as the current folder, because the editor was
        // opened with parent id 0.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.image_check).getVisibility());
        // Choosing position 2 returns Local's id in the FOLDER_ID entry of the
        // EXTRA_BOOKMARK_FOLDER bundle.
        list.getOnItemClickListener().onItemClick(list, null, 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        Intent result = shadowOf(f).getResultIntent();
        assertEquals(local, result.getBundleExtra("EXTRA_BOOKMARK_FOLDER").getInt("FOLDER_ID"));

        // Handing the picker's result back to the editor replaces the spinner's single entry with
        // the chosen folder's title. The saved row then has Local in column 2, its parent id.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals("Local", spinner.getAdapter().getItem(0));
        save(a, "Zoo", "http://zoo.example/");
        Cursor c = resolver.query(NSDBProvider.CONTENT_URI, null, "url='http://zoo.example/'", null, null);
        c.moveToFirst();
        assertEquals(local, c.getInt(2));
        c.close();
    }

    @Test
    public void folderListLeavesOutTheEditedFolder() {
        BookmarkDatabase.appendBookmark(resolver, 2, 0, "News", "n");
        int news = BookmarksActivityTest.idOf(resolver, "n");
        BookmarkDatabase.appendBookmark(resolver, 2, news, "Local", "l");
        // A bundle carrying News's own id marks News as the folder being edited.
        Bundle b = new Bundle();
        b.putInt("id", news);
        b.putInt("parent_id", 0);
        BookmarkFoldersActivity f = Robolectric.buildActivity(BookmarkFoldersActivity.class,
                new Intent(app, BookmarkFoldersActivity.class).putExtra("bookmark", b)).setup().get();
        ListView list = (ListView) f.findViewById(R.id.bookmark_folder_list_view);
        // Only the root remains. News is left out together with Local beneath it, so the list
        // offers no place inside the edited folder's own subtree.
        assertEquals(1, list.getAdapter().getCount());
    }
}
