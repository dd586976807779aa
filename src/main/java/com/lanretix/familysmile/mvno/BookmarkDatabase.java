/*
 * Keeps browsing history, bookmarks and bookmark folders as rows of one table reached through
 * NSDBProvider.CONTENT_URI, with static helpers that read and rewrite those rows. Bookmarks form a
 * tree through parent_id, and position orders each row inside its parent. nextPosition gives the
 * slot at the end of a parent, and decrementPositions closes the gap a row leaves behind. Visits
 * flow through touchUrl, recordVisit and updateVisit, which turn plain bookmarks into visited
 * bookmarks and count visits. saveBookmark, updateBookmark, removeBookmark and deleteBookmark edit
 * the tree, and deletion walks folders recursively but only detaches visited bookmarks back into
 * history.
 */
package com.lanretix.familysmile.mvno;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Date;

// type: 0=閲覧履歴, 1=お気に入り, 2=フォルダ, 3=閲覧履歴のあるお気に入り
// カーソルの列: 0=id, 1=type, 2=parent_id, 3=position, 4=title, 5=url, 6=visits
public final class BookmarkDatabase {

    public static final int[] TITLE_ICON_ATTRS = {R.attr.title_icon};

    /**
     * Returns true only when a row was added or promoted. A folder (type 2) is appended as a new
     * row at the end of parent_id, and so is an unknown URL, as a bookmark (type 1). A
     * history-only row (type 0) becomes a visited bookmark (type 3) at that end. A URL already
     * stored as type 1, 2 or 3 is left alone and yields false. A null URL for a non-folder skips
     * both lookups and is appended.
     */
    static boolean saveBookmark(Context context, String url, String title,
                                int parent_id, int type) {
        boolean result = false;

        if (2 == type) {
            result = appendBookmark(context.getContentResolver(),
                    type, parent_id, title, url);
        } else {
            // 既存データの種別を調べる
            int existingType = -1;
            // Only the first row returned for the URL is read, so any later duplicates of the same
            // URL do not affect the decision.
            if (url != null) {
                Cursor cursor = context.getContentResolver().query(
                        NSDBProvider.CONTENT_URI,
                        null,
                        "url=?",
                        new String[]{url},
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        if (url.equals(cursor.getString(5))) {
                            existingType = cursor.getInt(1);
                        }
                    }
                    cursor.close();
                }
            }

            // 既存データのIDを調べる
            int id = 0;
            // A second identical query fetches the id of that same first row; id stays 0 when
            // nothing matched, and it is only used in the type 0 branch, where a match exists.
            if (url != null) {
                Cursor cursor = context.getContentResolver().query(
                        NSDBProvider.CONTENT_URI,
                        null,
                        "url=?",
                        new String[]{url},
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        if (url.equals(cursor.getString(5))) {
                            id = cursor.getInt(0);
                        }
                    }
                    cursor.close();
                }
            }

            if (-1 == existingType) {
                // 存在しないので既存のお気に入りの後ろに追加する
                result = appendBookmark(context.getContentResolver(),
                        1,
                        parent_id, title, url);
            } else if (0 == existingType) {
                // 閲覧履歴のみなのでお気に入りとして登録する
                ContentResolver resolver = context.getContentResolver();
                ContentValues updateItem = new ContentValues();
                // The position is the parent's next free slot, so the promoted row lands after the
                // current last child, e.g. children at 0, 1 and 2 give 3.
                int position = nextPosition(resolver, parent_id);
                updateItem.put("type", 3);
                updateItem.put("parent_id", parent_id);
                updateItem.put("title", title);
                updateItem.put("position", position);
                int r = resolver.update(NSDBProvider.CONTENT_URI,
                        updateItem, "id=" + id, null);
                if (r > 0) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Closes the gap left in parent_id once the row at position has left: every sibling with a
     * higher position moves down by one. For example, removing position 2 from 0..4 turns 3 and 4
     * into 2 and 3. Each caller in this class runs it after the row has already left that parent,
     * so the row itself is not shifted.
     */
    public static void decrementPositions(Context context, int parent_id,
                                          int position) {
        NSDBProvider provider = new NSDBProvider();
        // Writes through its own BookmarksDbHelper instead of the content resolver, and closes it
        // afterwards. SQL errors are only logged, so callers cannot detect them.
        SQLiteDatabase db = (provider.dbHelper = new BookmarksDbHelper(context)).getWritableDatabase();
        String sql = "UPDATE bookmarks SET position=position-1"
                + " WHERE parent_id=" + parent_id + " AND position>" + position;
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e("NS_DBProvider", e.toString());
        }
        db.close();
    }

    /**
     * Edits row id in one of three ways and returns false when the lookup cursor was null or a
     * write affected no row. A changed URL is saved as a new bookmark under parent_id, and the old
     * node is then dropped. An unchanged URL in the same parent is rewritten in place and keeps
     * its position. An unchanged URL in a new parent is moved to the end of the new parent.
     */
    public static boolean updateBookmark(Context c, int id, int parent_id,
                                         int type, String title, String url) {

        int oldParentId = -1;
        int oldPosition = 0;
        int oldType = -1;
        // oldUrl starts as url so that, if no row with this id is found, the URL counts as
        // unchanged.
        String oldUrl = url;

        // 古い情報を取得する
        Cursor cursor;

        cursor = c.getContentResolver().query(
                NSDBProvider.CONTENT_URI,
                null,
                "id=" + id,
                null,
                null);
        boolean result2 = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                oldParentId = cursor.getInt(2);
                oldPosition = cursor.getInt(3);
                oldType = cursor.getInt(1);
                oldUrl = cursor.getString(5);
            }
            result2 = true;
            cursor.close();
        }
        boolean result = true;
        if (!oldUrl.equals(url)) {
            // 更新対象のURLが変更された

            // 変更後のURL、タイトルをノードとして保存する
            result &= saveBookmark(c, url, title, parent_id,
                    1) & result2;
            // The old node is touched only after the new one was saved; if the new URL was already
            // stored, saveBookmark returns false and the old node is kept. A visited bookmark is
            // detached back to history, a plain bookmark is deleted, and rows of type 0 or 2 are
            // left as they are.
            if (true == result) {
                // 変更前のノードを処理する
                if (3 == oldType) {
                    // 閲覧履歴のあるノードなのでツリーから外す
                    result &= removeBookmark(c, id);
                } else if (1 == oldType) {
                    result &= deleteBookmark(c, id);
                }
            }
        } else {
            // 変更後のURLが同じ
            if (oldParentId == parent_id) {
                // 親フォルダに変更がない
                // すぐに情報を更新する
                result &= result2 & updateRow(c.getContentResolver(), id,
                        parent_id, oldPosition, type, title, url);
            } else {
                // 親フォルダが変更された
                // 新しい親フォルダの末尾に移動し、古い親フォルダの位置を詰める

                int position;
                ContentResolver resolver = c.getContentResolver();
                // The end slot of the new parent is read before the row moves there, and it
                // becomes the row's new position.
                position = nextPosition(resolver, parent_id);

                // The row is moved before the old parent is compacted, so decrementPositions no
                // longer finds it among the old siblings.
                result &= result2 & updateRow(resolver, id, parent_id,
                        position,
                        type, title, url);
                // oldParentId stays -1 when the row was not found, and then there is no old gap to
                // close.
                if (-1 != oldParentId) {
                    decrementPositions(c, oldParentId, oldPosition);
                }
            }
        }
        return result;
    }

    /**
     * Stores favicon as PNG bytes on each row whose URL equals the address without its query
     * string, or starts with that address followed by '?'. When original_url differs from url,
     * rows for the original address are matched the same way. Null or excluded URLs are ignored,
     * and any exception during compression or update is swallowed.
     */
    public static void saveFavicon(ContentResolver resolver, String url,
                                   String original_url, Bitmap favicon) {
        if (null == url) {
            return;
        }
        if (isExcludedUrl(url)) {
            return;
        }

        // クエリ部分を除いたURLで検索する
        String baseUrl = url;
        int pos = url.indexOf('?');
        if (-1 != pos) {
            baseUrl = url.substring(0, pos);
        }
        // % and _ are escaped for LIKE, as in touchUrl.
        String likeBase = baseUrl.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        Cursor cursor;
        if ((null != original_url) && (!url.equals(original_url))) {
            pos = original_url.indexOf('?');
            if (-1 != pos) {
                original_url = original_url.substring(0, pos);
            }
            String likeOriginal = original_url.replace("\\", "\\\\").replace("%", "\\%")
                    .replace("_", "\\_");
            // The '?' appended to each escaped prefix is a literal character in LIKE, so the
            // patterns catch only URLs that continue with a query string; the bare addresses are
            // covered by the equality tests.
            cursor = resolver.query(NSDBProvider.CONTENT_URI,
                    null,
                    "url=? OR url=? OR url LIKE ? || '%' ESCAPE '\\' "
                            + "OR url LIKE ? || '%' ESCAPE '\\'",
                    new String[]{baseUrl, original_url,
                            likeBase + "?", likeOriginal + "?"},
                    null);
        } else {
            cursor = resolver.query(NSDBProvider.CONTENT_URI,
                    null,
                    "url=? OR url LIKE ? || '%' ESCAPE '\\'",
                    new String[]{baseUrl, likeBase + "?"},
                    null);
        }
        if (null != cursor) {
            try {
                // The favicon is compressed once, and the same values are written to each matching
                // row by id.
                if (cursor.moveToFirst()) {
                    ContentValues visitItem = new ContentValues();
                    ByteArrayOutputStream baos =
                            new ByteArrayOutputStream();
                    favicon.compress(Bitmap.CompressFormat.PNG,
                            100, baos);
                    visitItem.put("favicon",
                            baos.toByteArray());
                    do {
                        resolver.update(NSDBProvider.CONTENT_URI,
                                visitItem,
                                "id=" + cursor.getInt(0),
                                null);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // do nothing
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Counts one visit for url and returns whether a row was written; only the first row with
     * exactly that URL is used. A row of type 0 or 2 keeps its type and takes the new title. A
     * bookmark or visited bookmark becomes type 3 and keeps its stored title. An unknown URL is
     * inserted as history with one visit.
     */
    public static boolean recordVisit(ContentResolver resolver,
                                      String title, String url) {
        boolean result = false;
        if (null == url) {
            return result;
        }
        if (isExcludedUrl(url)) {
            return result;
        }
        Cursor cursor = resolver.query(NSDBProvider.CONTENT_URI,
                null,
                "url=?",
                new String[]{url},
                null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                if ((1 != cursor.getInt(1)) &&
                        (3 != cursor.getInt(1))) {
                    // An empty or null title falls back to the URL so the row still has readable
                    // text.
                    if ((null == title) || title.equals("")) {
                        title = url;
                    }
                    result = updateVisit(resolver,
                            cursor.getInt(0),
                            title,
                            cursor.getInt(1),
                            cursor.getInt(6) + 1);
                } else {
                    // お気に入りの場合は閲覧履歴のあるお気に入りとして記録するが、
                    // ユーザーが編集した名前を優先表示する
                    result = updateVisit(resolver,
                            cursor.getInt(0),
                            cursor.getString(4),
                            3,
                            cursor.getInt(6) + 1);
                }
            } else {
                Date now = new Date();
                // about:blank is never added as a new history row.
                if ((url != null) && !url.equals("about:blank")) {
                    if ((null == title) || title.equals("")) {
                        title = url;
                    }
                    // New history rows sit outside the tree, with parent 0 and position 0. Visits
                    // start at 1, and the favicon stays an empty array until saveFavicon fills it.
                    result = insertBookmark(
                            resolver,
                            0,
                            0,
                            0,
                            title,
                            url,
                            1,
                            now.getTime(),
                            now.getTime(),
                            new byte[]{});
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Writes one complete row and reports success as a non-null Uri from insert; appendBookmark
     * and recordVisit differ only in the values they pass.
     */
    private static boolean insertBookmark(ContentResolver resolver,
                                          int type,
                                          int parent_id,
                                          int position,
                                          String title,
                                          String url,
                                          int visits,
                                          long created_date,
                                          long modified_date,
                                          byte[] favicon) {
        ContentValues updateItem = new ContentValues();
        updateItem.put("type", type);
        updateItem.put("parent_id", parent_id);
        updateItem.put("position", position);
        updateItem.put("title", title);
        updateItem.put("url", url);
        updateItem.put("visits", visits);
        updateItem.put("created_date", created_date);
        updateItem.put("modified_date", modified_date);
        updateItem.put("favicon", favicon);
        if (null != resolver.insert(NSDBProvider.CONTENT_URI, updateItem)) {
            return true;
        } else {
            return false;
        }
    }

    // ブックマークにデータを追加する
    public static boolean appendBookmark(ContentResolver resolver, int type,
                                         int parent_id, String title,
                                         String url) {
        // Creation and modification times share one timestamp, visits start at 0, and the position
        // is the parent's next free slot.
        Date now = new Date();
        return insertBookmark(
                resolver,
                type,
                parent_id,
                nextPosition(resolver, parent_id),
                title,
                url,
                0,
                now.getTime(),
                now.getTime(),
                new byte[]{});
    }

    /**
     * Deletes pure history and strips visit data from bookmarks, turning every visited bookmark
     * back into type 1. Returns true only if both steps touched at least one row, so an empty
     * history or a table without bookmarks yields false.
     */
    public static boolean clearHistory(ContentResolver resolver) {
        boolean result = true;
        int r;
        r = resolver.delete(NSDBProvider.CONTENT_URI,
                "type=0",
                null);
        if (r > 0) {
            result &= true;
        } else {
            result &= false;
        }
        ContentValues bookmarkHistory = new ContentValues();
        bookmarkHistory.put("type", 1);
        bookmarkHistory.put("visits", 0);
        // Favicons are cleared to an empty array, the same value new rows start with.
        bookmarkHistory.put("favicon", new byte[0]);
        r = resolver.update(NSDBProvider.CONTENT_URI,
                bookmarkHistory,
                "type=3 OR type=1",
                null);
        if (r > 0) {
            result &= true;
        } else {
            result &= false;
        }
        return result;
    }

    /**
     * Turns row id into plain history outside the tree (type 0, parent 0, position 0) while its
     * URL, title and visit count stay. The caller must close the gap in the old parent itself.
     */
    private static boolean detachBookmark(ContentResolver resolver, int id) {
        boolean result;
        ContentValues item = new ContentValues();
        item.put("type", 0);
        item.put("parent_id", 0);
        item.put("position", 0);
        int r = resolver.update(NSDBProvider.CONTENT_URI,
                item, "id=" + id, null);
        if (r > 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Detaches row id from the tree, keeping it as history, and then compacts its former siblings.
     * Returns false if the lookup cursor was null or no row was updated. When the row is not
     * found, parent_id stays -1 and no compaction runs.
     */
    public static boolean removeBookmark(Context c, int id) {
        int parent_id = -1;
        int position = 0;
        boolean result2 = false;
        Cursor cursor;
        boolean result = true;

        // 削除するIDの所在を調べる
        cursor = c.getContentResolver().query(
                NSDBProvider.CONTENT_URI,
                null,
                "id=" + id,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                parent_id = cursor.getInt(2);
                position = cursor.getInt(3);
            }
            result2 = true;
            cursor.close();
        }

        // ノードをツリーから外し、元の親フォルダの位置を詰める
        result &= detachBookmark(c.getContentResolver(), id) & result2;
        if (-1 != parent_id) {
            decrementPositions(c, parent_id, position);
        }
        return result;
    }

    /**
     * Deletes folder or bookmark id together with everything beneath it: child folders are
     * recursed into, child bookmarks are deleted, and visited bookmarks are detached into history.
     * Each level opens its own tree cursor and scans every tree row, picking out the node itself
     * and its direct children by parent_id. The node's own type comes from the same scan and
     * decides its fate last, after its children; a node that is not found is left untouched.
     */
    private static boolean deleteSubtree(ContentResolver resolver, int id) {
        boolean result = true;
        int deleteNodeType = -1;  // サブツリーノード自身のTYPEを保持する

        Cursor cursor = queryBookmarks(resolver);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The node itself is recorded and skipped so it is not handled as one of its
                    // own children.
                    if ((id == cursor.getInt(0))) {
                        deleteNodeType = cursor.getInt(1);
                        continue;
                    }
                    if (id != cursor.getInt(2)) {
                        continue;
                    }
                    int subId = cursor.getInt(0);
                    int type = cursor.getInt(1);

                    if (2 == type) {
                        // 子階層の呼び出し
                        result &= deleteSubtree(resolver, subId);
                    } else if (1 == type) {
                        // 子ノードを削除する
                        int r = resolver.delete(NSDBProvider.CONTENT_URI,
                                "id=" + subId, null);
                        if (r > 0) {
                            result &= true;
                        } else {
                            result &= false;
                        }
                    } else if (3 == type) {
                        // 閲覧履歴のあるノードは子ノードでも削除しない
                        // 子ノードの状態を更新しておく
                        result &= detachBookmark(resolver, subId);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // 最後に自分を削除する
        if (2 == deleteNodeType) {
            int r = resolver.delete(NSDBProvider.CONTENT_URI,
                    "id=" + id, null);
            if (r > 0) {
                result &= true;
            } else {
                result &= false;
            }
        } else if (1 == deleteNodeType) {
            int r = resolver.delete(NSDBProvider.CONTENT_URI,
                    "id=" + id, null);
            if (r > 0) {
                result &= true;
            } else {
                result &= false;
            }
        } else if (3 == deleteNodeType) {
            // 閲覧履歴のあるノードは自身でも削除しない
            // 自身の状態を更新しておく
            result &= detachBookmark(resolver, id);
        }
        return result;
    }

    /**
     * Removes row id and its subtree, then compacts the siblings it leaves behind. result becomes
     * true once the cursor exists and is cleared if any delete or detach affected nothing. A null
     * cursor returns false without deleting anything.
     */
    public static boolean deleteBookmark(Context c, int id) {
        int parent_id = -1;
        int position = 0;
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = c.getContentResolver().query(
                    NSDBProvider.CONTENT_URI,
                    null,
                    "id=" + id,
                    null,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    parent_id = cursor.getInt(2);
                    position = cursor.getInt(3);
                }
                result |= true;
                result &= deleteSubtree(c.getContentResolver(), id);
                // parent_id remains -1 when the row was not found, so no siblings are shifted.
                if (-1 != parent_id) {
                    decrementPositions(c, parent_id, position);
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }


    // いわゆるブックマークツリーのcursorを取得する
    public static Cursor queryBookmarks(ContentResolver resolver) {
        // Returns every tree row (folders, bookmarks, visited bookmarks) sorted by parent_id and
        // then position; history-only rows are excluded.
        return resolver.query(NSDBProvider.CONTENT_URI,
                null,
                "type=1 OR type=3 OR type=2",
                null,
                "parent_id ASC,position ASC");
    }

    // 次のポジションを取得
    public static int nextPosition(ContentResolver resolver, int parent_id) {
        int position = 0;
        // Yields MAX(position)+1 among tree rows under parent_id, e.g. children at 0, 1 and 4 give
        // 5, so gaps are never refilled. History rows are left out because they are not part of
        // the tree order.
        Cursor cursor = resolver.query(NSDBProvider.CONTENT_URI,
                new String[]{"MAX(position)"},
                "(type=1 OR type=3 OR type=2) AND parent_id=" + parent_id,
                null,
                null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                position = cursor.getInt(0) + 1;
            }
            cursor.close();
        }
        return position;
    }

    public static int countHistory(ContentResolver resolver) {
        int count = 0;
        // Counts history-only rows plus visited bookmarks. The aggregate yields a single row, so
        // moveToLast reads the same row moveToFirst would.
        Cursor cursor = resolver.query(NSDBProvider.CONTENT_URI,
                new String[]{"COUNT(*) AS COUNT"},
                "type=0 OR type=3",
                null,
                null);
        if (null != cursor) {
            if (cursor.moveToLast()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    public static boolean isFolder(ContentResolver resolver, int id) {
        boolean result = false;
        // True only when a row with this id exists and has type 2; a missing row gives false.
        Cursor cursor = resolver.query(NSDBProvider.CONTENT_URI,
                null,
                "id=" + id,
                null,
                null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                if (2 ==
                        cursor.getInt(1)) {
                    result = true;
                }
            }
            cursor.close();
        }
        return result;
    }

    public static boolean isExcludedUrl(String url) {
        // Protected and blocked URLs are treated alike: the visit and favicon helpers return at
        // once for either.
        return FamilySmile.isProtectedUrl(url) || FamilySmile.isBlockedUrl(url);
    }

    // 指定されたIDのフォルダ以下の階層の深さを
    // int型で返す
    // 0レベルにはfolderは無いのですべて１スタートとする
    public static int getFolderDepth(ContentResolver resolver,
                                     int id) {
        // Returns 0 for a non-folder and 1 for a folder without subfolders, adding one per level
        // of nested subfolders; e.g. A containing B containing C gives 3.
        int level = 0;  // フォルダではない場合は０階層を戻す
        if (BookmarkDatabase.isFolder(resolver, id)) {
            // 問い合わせの対象がフォルダの場合は1レベルとする
            level = 1;
            // Only folders are loaded, since bookmarks add no level, and this one cursor is shared
            // by the whole recursion.
            Cursor cursor = resolver.query(NSDBProvider.CONTENT_URI,
                    null,
                    "type=2",
                    null,
                    null);
            if (null != cursor) {
                level = computeMaxDepth(resolver, cursor, id, level);
                cursor.close();
            }
        }
        return level;
    }

    /**
     * Returns the deepest level reached below id, starting from parentLevel. level rises only once
     * for id's direct child folders, however many there are, and each child's recursive result may
     * raise it further. The recursion moves the shared cursor, so the loop saves its position
     * before the call and restores it afterwards. Without that, the outer loop would carry on from
     * wherever the inner scan ended.
     */
    private static int computeMaxDepth(ContentResolver resolver,
                                       Cursor c, int id, int parentLevel) {
        int level = parentLevel;
        if (c.moveToFirst()) {
            boolean levelUpFlg = false;
            do {
                if (!(id == c.getInt(2))) {
                    continue;
                }
                if (!levelUpFlg) {
                    levelUpFlg = true;
                    level++;
                }
                int position = c.getPosition();
                int depth = computeMaxDepth(
                        resolver,
                        c,
                        c.getInt(0),
                        level);
                if (depth > level) {
                    level = depth;
                }
                // recursive呼び出しでカーソルの位置が変わるので
                // 現在のループの位置に戻す
                c.moveToPosition(position);
            } while (c.moveToNext());
        }
        return level;
    }

    /**
     * Overwrites the parent, type, title, URL and position of row id in one update, and returns
     * true when at least one row changed. Visits, dates and favicon are left as they are.
     */
    private static boolean updateRow(ContentResolver resolver, int id,
                                     int parent_id, int position, int type, String title,
                                     String url) {
        boolean result = false;
        ContentValues item = new ContentValues();
        item.put("parent_id", parent_id);
        item.put("type", type);
        item.put("title", title);
        item.put("url", url);
        item.put("position", position);
        int r = resolver.update(NSDBProvider.CONTENT_URI,
                item, "id=" + id, null);
        if (r > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Sets the title, type and visit count of row id and stamps modified_date with the current
     * time; each caller decides whether visits grows.
     */
    private static boolean updateVisit(ContentResolver resolver, int id,
                                       String title, int type, int visits) {
        Date now = new Date();
        boolean result = false;
        ContentValues updateItem = new ContentValues();
        updateItem.put("title", title);
        updateItem.put("type", type);
        updateItem.put("modified_date", now.getTime());
        updateItem.put("visits", visits);
        int r = resolver.update(NSDBProvider.CONTENT_URI,
                updateItem,
                "id=" + id,
                null);
        if (r > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Marks a page as seen using the first row of type 0, 1 or 3 whose URL ends with aUrl. A
     * history row only gets the new title and a fresh modified_date, with visits unchanged. A
     * plain bookmark becomes a visited bookmark with one more visit and keeps its title. A visited
     * bookmark is left as it is. With no match, recordVisit does an exact lookup and inserts the
     * page.
     */
    public static void touchUrl(ContentResolver resolver, String title,
                                String aUrl) {
        if (null == aUrl) {
            return;
        }
        if (isExcludedUrl(aUrl)) {
            return;
        }
        // The backslash is escaped first so the escapes added for % and _ are not doubled; e.g.
        // a_b becomes a\_b and then matches only a literal underscore.
        String params = aUrl
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
        Cursor cursor = resolver.query(NSDBProvider.CONTENT_URI,
                null,
                "url LIKE '%' || ? ESCAPE '\\' " +
                        "AND (type=0 OR type=3 OR type=1)",
                new String[]{params},
                null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    if (0 == cursor.getInt(1)) {
                        updateVisit(resolver,
                                cursor.getInt(0),
                                title,
                                0,
                                cursor.getInt(6));
                    } else if (1 ==
                            cursor.getInt(1)) {
                        updateVisit(resolver,
                                cursor.getInt(0),
                                cursor.getString(4),
                                3,
                                cursor.getInt(6) + 1);
                    }
                } else {
                    recordVisit(resolver, title, aUrl);
                }
            } finally {
                cursor.close();
            }
        }
    }

    // 指定されたIDのフォルダが何階層のデータなのかを調べる
    // 1スタートで結果を出す
    public static int getDepth(ContentResolver resolver,
                               int id) {
        // Starts at 1 and adds one for each row found while climbing parent_id links from id,
        // stopping at the first id that has no row. For example, a top-level folder with parent 0
        // gives 2 when no row has id 0, and getDepth(0) gives 1.
        return getDepthRecursive(resolver, id, 1);
    }

    private static int getDepthRecursive(ContentResolver resolver, int id,
                                         int depth) {
        // A null cursor or a missing row ends the walk and returns the count reached so far.
        Cursor cursor = resolver.query(NSDBProvider.CONTENT_URI,
                null,
                "id=" + id,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                depth++;
                id = cursor.getInt(2);
                depth = getDepthRecursive(resolver, id, depth);
            }
            cursor.close();
        }
        return depth;
    }
}
