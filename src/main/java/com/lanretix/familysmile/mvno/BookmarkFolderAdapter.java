/*
 * Builds a flat, indented list of bookmark folders for a folder picker. The constructor adds the
 * root row, then calls addFolders, which scans the cursor for one parent's child folders and
 * recurses into each before moving to the next sibling. Recursion shares one cursor and one depth
 * counter, so each step saves and restores both. getView turns each row's depth into left padding
 * and shows a check on the selected folder.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import util.DeviceUtils;

import java.util.ArrayList;

/**
 * Lists bookmark folders as an indented tree for picking one, with a check on selectedId. The root
 * entry is always first, at depth 0, and has id 0.
 */
final class BookmarkFolderAdapter extends BaseAdapter
{
    /**
     * Id of the folder to show checked; 0 checks the root.
     */
    private       int               selectedId;
    private final Context           context;
    /**
     * Holds BookmarkItem rows in display order: root first, then each folder followed by its
     * subfolders.
     */
    private       ArrayList         items;
    /**
     * Running depth used only while the list is built. It returns to 0 once the constructor
     * finishes.
     */
    private       int               depth;
    /**
     * Folder left out of the picker together with its subtree; 0 excludes nothing.
     */
    private       int               folderId;

    BookmarkFolderAdapter(Context context, int folderId, int selectedId)
    {
        this.context = context;
        this.folderId = folderId;
        this.selectedId = selectedId;
        this.items = new java.util.ArrayList();

        Cursor query = null;
        try {
            // Columns used from this cursor: 0 id, 1 type, 2 parent id, 4 title.
            query = BookmarkDatabase.queryBookmarks(context.getContentResolver());
            // With a null cursor the list stays empty, so even the root row is missing.
            if (query != null) {
                this.depth = 0;
                // The root uses the same type value 2 that addFolders matches in column 1, and has
                // parent 0 and id 0. It is checked only when selectedId is 0.
                BookmarkItem item = new BookmarkItem(context.getString(R.string.root_folder), "", null, 2, 0, 0);
                item.depth = this.depth;
                item.checked = (this.selectedId == 0);
                this.items.add(item);
                // Folders at the top level have parent 0, the root's id, so they get depth 1.
                // Their children get depth 2, and so on.
                this.addFolders(query, 0);
            }   
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }

    // Adds the folders below parentId depth-first, leaving out the folder folderId and everything under it.
    final void addFolders(Cursor cursor, int parentId)
    {
        // folderId 0 means nothing is excluded, because 0 is the root's own id.
        int excludedId = this.folderId;
        if ((excludedId != 0) && (parentId == excludedId)) {
            return;
        }
        // Every call scans the whole cursor from its first row and keeps only the children of
        // parentId.
        if (cursor.moveToFirst()) {
            do {
                // Matches rows of type 2 whose parent column equals parentId. The row whose id is
                // folderId is skipped.
                if ((2 != cursor.getInt(1) || this.folderId != cursor.getInt(0)) && 2 == cursor.getInt(1)
                        && parentId == cursor.getInt(2)) {
                    final String title = cursor.getString(4);
                    final int parent = cursor.getInt(2);
                    final int id = cursor.getInt(0);
                    final BookmarkItem item = new BookmarkItem(title, "", null, 2, parent, id);
                    // depth is raised for the child and lowered after its subtree, so siblings
                    // share one depth.
                    item.depth = ++this.depth;
                    item.checked = (this.selectedId == id);
                    this.items.add(item);
                    // The recursive call moves the shared cursor. Restoring this position lets the
                    // outer scan carry on with the next sibling.
                    final int position = cursor.getPosition();
                    this.addFolders(cursor, cursor.getInt(0));
                    --this.depth;
                    cursor.moveToPosition(position);
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Counts the root row too, so a query that returned rows always gives at least 1.
     */
    public final int getCount() {
        return this.items.size();
    }
    
    public final Object getItem(final int n) {
        // Returns the BookmarkItem at that position, as built in the constructor.
        return this.items.get(n);
    }
    
    /**
     * The row position serves as the id, so ids are not stable across changes to the list.
     */
    public final long getItemId(final int n) {
        return n;
    }
    
    /**
     * convertView must be a BookmarkFolderView, because it is cast to that type below.
     */
    public final View getView(int position, View convertView, final ViewGroup viewGroup) {
        if (convertView == null) {
            // Recycled views are reused as they are, and every field is set again below.
            convertView = new BookmarkFolderView(this.context);
        }
        final BookmarkItem item = (BookmarkItem)this.getItem(position);
        if (item != null) {
            final View bookmarkFolderView = (BookmarkFolderView)convertView;
            final Context context = this.context;
            final TextView textView = (TextView)bookmarkFolderView.findViewById(R.id.text_title);
            textView.setText(item.title);
            final Drawable drawable = bookmarkFolderView.getResources().getDrawable(R.drawable.folderdsample_20);
            // The folder icon is drawn as an 18 dp square on the text's left side.
            final int size = DeviceUtils.dpToPx(context, 18);
            drawable.setBounds(0, 0, size, size);
            textView.setCompoundDrawables(drawable, null, null, null);
            // Indent each folder by its depth in the tree.
            int padding = DeviceUtils.dpToPx(context, 3);
            // Depth 2 gives 3 + 2 × 15 = 33 dp of left padding.
            for (int i = 0; i < item.depth; i++) {
                padding += DeviceUtils.dpToPx(context, 15);
            }
            // Only the left padding is set; top, right and bottom are 0.
            textView.setPadding(padding, 0, 0, 0);
            final ImageView imageView = (ImageView)bookmarkFolderView.findViewById(R.id.image_check);
            if (item.checked) {
                // Unchecked rows are GONE, so they take no space.
                imageView.setVisibility(View.VISIBLE);
            }
            else {
                imageView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }
}
