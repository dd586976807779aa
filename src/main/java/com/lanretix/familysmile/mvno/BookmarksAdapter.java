/*
 * Supplies the rows of a bookmarks list for one folder at a time, built from a cursor that the
 * loader started in the constructor. Position 0 is always a header row that shows the pending URL.
 * Inside any folder other than 0, position 1 is a back row titled "<< title" that leads to the
 * parent folder. Later positions map to the folder's entries. loadFolder rebuilds the entry list
 * and header data by scanning the whole cursor, and openItem either navigates between folders
 * inside the adapter or returns a VIEW intent for a bookmark.
 */
package com.lanretix.familysmile.mvno;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import util.DeviceUtils;

import java.util.ArrayList;

/**
 * Adapter class that is the glue between bookmarks data and the display
 */

final class BookmarksAdapter extends BaseAdapter {

  final BookmarksActivity activity;
  /**
   * Must be non-null before loadFolder or reload runs, since both walk it without a check.
   */
  Cursor cursor;
  private ArrayList entries;
  private ArrayList folderItems = new ArrayList();
  /**
   * 0 means the top level, where no back row is shown.
   */
  private int currentFolderId = 0;
  private int parentFolderId = 0;
  private String currentTitle;

  BookmarksAdapter(BookmarksActivity activity) {
    this.activity = activity;
    this.entries = new ArrayList();
    activity.getLoaderManager().initLoader(0, null, new BookmarkLoaderCallbacks(this));
  }

  public final int getParentFolderId() {
    return this.parentFolderId;
  }

  public final int getCurrentFolderId() {
    return this.currentFolderId;
  }

  /**
   * Adds the header rows to the entry count. For example, a subfolder with 3 entries yields 5
   * rows: the header, the back row, and entries 0 to 2 at positions 2 to 4.
   */
  public int getCount() {
    if (this.currentFolderId == 0) {
      return 1 + this.entries.size();
    }
    return 2 + this.entries.size();
  }

  /**
   * Returns null for both header rows and otherwise subtracts the number of header rows. At the
   * top level, position 1 is entry 0; in a subfolder, position 2 is entry 0.
   */
  public Object getItem(int paramInt) {
    if (paramInt == 0) {
      return null;
    }
    if (this.currentFolderId == 0) {
      return this.entries.get(paramInt - 1);
    }
    if (1 == paramInt) {
      return null;
    }
    return this.entries.get(paramInt - 2);
  }

  public long getItemId(int paramInt) {
    return paramInt;
  }

  public View getView(int paramInt, View ref, ViewGroup parent) {
    View convertView;

    // Only a BookmarkRowView is reused; any other recycled view is replaced before the position is
    // checked.
    if (ref == null || !(ref instanceof BookmarkRowView)) {
      convertView = new BookmarkRowView(this.activity);
    } else {
      convertView = ref;
    }
    if (paramInt == 0) {
      // The header positions need their own view types, so a recycled row of another type is
      // swapped out.
      if (!(convertView instanceof HeaderRowView)) {
        convertView = new HeaderRowView(this.activity);
      }
      if (this.activity.getPendingUrl() != null) {
        HeaderRowView localHeaderRowView = (HeaderRowView) convertView;
        String urlStr = this.activity.getPendingUrl();
        ((TextView) localHeaderRowView.findViewById(R.id.text_url)).setText(urlStr);
      }
      return convertView;
    }
    if ((this.currentFolderId != 0) && (1 == paramInt)) {
      if (!(convertView instanceof FolderHeaderView)) {
        convertView = new FolderHeaderView(this.activity);
      }
        FolderHeaderView localFolderHeaderView = (FolderHeaderView) convertView;
        String titleStr = new StringBuilder().append(" << ").append(this.currentTitle).toString();
        ((TextView) localFolderHeaderView.findViewById(R.id.text_title)).setText(titleStr);

      return convertView;
    }

    /**
     * Get Entries
     */
    BookmarkItem localBookmarks = (BookmarkItem) getItem(paramInt);

    // Both header positions return earlier, so this lookup only sees entry positions.
    if (localBookmarks != null) {
      // Type 2 marks a folder. Its URL line is hidden and the folder icon is shown.
      if (2 == localBookmarks.type) {
        BookmarkRowView bookmarkRowView1 = (BookmarkRowView) convertView;
        String title1 = localBookmarks.title;
        ((TextView) bookmarkRowView1.findViewById(R.id.text_title)).setText(title1);

        TextView uriText1 = ((TextView) bookmarkRowView1.findViewById(R.id.text_url));
        uriText1.setVisibility(View.GONE);
        uriText1.setText("");

        ImageView faviconImage1 = ((ImageView) bookmarkRowView1.findViewById(R.id.image_favicon));
        faviconImage1.setImageResource(R.drawable.folderdsample_20);
      } else {
        BookmarkRowView bookmarkRowView2 = (BookmarkRowView) convertView;
        String title2 = localBookmarks.title;
        ((TextView) bookmarkRowView2.findViewById(R.id.text_title)).setText(title2);

        TextView uriText2 = ((TextView) bookmarkRowView2.findViewById(R.id.text_url));
        // This undoes the hiding a recycled folder row may carry.
        uriText2.setVisibility(View.VISIBLE);
        uriText2.setText(localBookmarks.url);

        ImageView faviconImage = ((ImageView) bookmarkRowView2.findViewById(R.id.image_favicon));
        byte[] faviconBytes = localBookmarks.favicon;
        if (faviconBytes != null && faviconBytes.length > 0) {
          faviconImage.setImageBitmap(BitmapFactory.decodeByteArray(faviconBytes, 0, faviconBytes.length));
        } else {
          faviconImage.setImageResource(R.drawable.favicon);
        }
      }
    }

    // On Nougat and later, each entry row gets the tag {-1, position}, its own touch listener and
    // a context-menu registration. Header rows return earlier and get none of these.
    if (DeviceUtils.isAtLeastNougat()) {
      convertView.setTag(new int[]{-1, paramInt});
      convertView.setOnTouchListener(new BookmarkRowTouchListener(this, convertView));
      this.activity.registerForContextMenu(convertView);
    }

    return convertView;

  }

  /**
   * True only for the back row, which exists at position 1 whenever the current folder is not 0.
   */
  final boolean isHeaderPosition(int paramInt) {
    return (this.currentFolderId != 0) && (1 == paramInt);
  }

  /**
   * Scans every cursor row. The row whose column 0 equals targetFolder supplies the parent id
   * (column 2) and the title (column 4). Rows whose column 2 equals targetFolder become entries in
   * cursor order. If no row has id targetFolder, the parent stays 0 and the title stays empty.
   */
  final void loadFolder(int targetFolder) {
    this.currentFolderId = targetFolder;
    this.entries.clear();
    BookmarkItem localBookmarkEntry;
    this.parentFolderId = 0;
    this.currentTitle = "";
    boolean first = this.cursor.moveToFirst();
    while (first) {
      String entryName;
      String entryUrl;
      byte[] entryFav;
      int entryCreated, entryParent, entryTypeNum, entryPosition, entryId;
      if (targetFolder == this.cursor.getInt(0)) {
        this.parentFolderId = this.cursor.getInt(2);
        this.currentTitle = this.cursor.getString(4);
      }
      if (targetFolder == this.cursor.getInt(2)) {
        entryName = this.cursor.getString(4);
        entryUrl = this.cursor.getString(5);
        entryFav = this.cursor.getBlob(9);
        entryCreated = this.cursor.getInt(8);
        entryParent = this.cursor.getInt(2);
        entryPosition = this.cursor.getInt(3);
        entryTypeNum = this.cursor.getInt(1);
        entryId = this.cursor.getInt(0);
        localBookmarkEntry = new BookmarkItem(entryName, entryUrl, entryFav, entryTypeNum, entryParent, entryId);
        this.entries.add(localBookmarkEntry);
      }
      first = this.cursor.moveToNext();
    }
  }

  /**
   * Re-runs the cursor's query and rebuilds the current folder, so the list picks up database
   * changes without changing folders.
   */
  final void reload() {
    this.cursor.requery();
    loadFolder(currentFolderId);
  }

  /**
   * Returns null whenever the tap is handled inside the adapter: opening the editor from position
   * 0, going up from the back row, or entering a folder. A non-null intent is returned only for a
   * plain bookmark, to view its URL.
   */
  final Intent openItem(int position) {
    if (position == 0) {
      // Position 0 opens the bookmark editor with the pending URL and title, targeting the current
      // folder.
      this.activity.openBookmarkEditor(this.activity, this.activity.getPendingUrl(), this.activity.getPendingTitle(), 0, this.currentFolderId, 1, false);
    } else {
      int folderId;

      if (isHeaderPosition(position)) {
        folderId = this.parentFolderId;
        loadFolder(folderId);
        return null;
      }

      boolean isFolder = (position != 0) && ((this.currentFolderId == 0) || (1 != position)) && ((BookmarkItem) getItem(position)).type == 2;

      if (isFolder) {
        loadFolder(((BookmarkItem) getItem(position)).id);
      } else {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(((BookmarkItem) getItem(position)).url));
      }
    }

    return null;
  }
}
