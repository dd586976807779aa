/*
 * Item-click handler shared by two bookmark screens and chosen by mode. Mode 0 treats the activity
 * as BookmarkFoldersActivity and returns the clicked folder's id and title as the result. Any
 * other mode treats it as BookmarksActivity, asks its adapter for an intent for the clicked
 * position, and either returns that intent or refreshes the list.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

final class BookmarkItemClickListener implements AdapterView.OnItemClickListener {
	
	final Activity activity;
	public final int mode;
	
	public BookmarkItemClickListener(Activity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long itemId) {
		// The mode must match the activity's real type, or the cast to that type fails.
		switch (mode) {
			default:
				// Any exception in this branch, including a failed cast, ends the activity with an
				// about:blank view intent as its result.
				try {
					Intent intent = ((BookmarksActivity) activity).bookmarkAdapter.openItem(position);
					// A null intent keeps the activity open and only redraws the list.
					if (intent != null) {
						((BookmarksActivity) activity).setResult(Activity.RESULT_OK, intent);
						((BookmarksActivity) activity).finish();
					} else {
						((BookmarksActivity) activity).bookmarkAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					((BookmarksActivity) activity)
							.setResult(Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank")));
					((BookmarksActivity) activity).finish();
				}
				break;

			case 0:
				BookmarkItem folderItem = (BookmarkItem) ((BookmarkFoldersActivity) activity).adapter.getItem(position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("FOLDER_ID", folderItem.id);
				bundle.putString("FOLDER_TITLE", folderItem.title);
				// Id and title are nested in one bundle under EXTRA_BOOKMARK_FOLDER rather than
				// set as separate extras.
				intent.putExtra("EXTRA_BOOKMARK_FOLDER", bundle);
				((BookmarkFoldersActivity) activity).setResult(Activity.RESULT_OK, intent);
				((BookmarkFoldersActivity) activity).finish();
				break;

		}
	}
}
