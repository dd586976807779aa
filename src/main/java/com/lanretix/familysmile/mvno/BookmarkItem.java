/*
 * Holds one list row's data as immutable fields. Only depth and checked can change, and only the
 * folder picker uses them.
 */
package com.lanretix.familysmile.mvno;

/**
 * One row of the bookmark, history or folder lists. type: 0 history, 1 bookmark, 2 folder,
 * 3 bookmark with history.
 */
final class BookmarkItem {
    public final String title;
    public final String url;
    /**
     * Raw icon bytes; folder rows made by the picker pass null.
     */
    public final byte[] favicon;
    public final int type;
    /**
     * Id of the containing folder; the picker's root and top-level folders use 0.
     */
    public final int parentId;
    public final int id;
    /** Indent level in the folder picker; the root is 0. */
    public int depth;
    /** True for the folder picker row of the folder now chosen. */
    public boolean checked;

    BookmarkItem(String title, String url, byte[] favicon, int type, int parentId, int id) {
        this.title = title;
        this.url = url;
        this.favicon = favicon;
        this.type = type;
        this.parentId = parentId;
        this.id = id;
    }
}
