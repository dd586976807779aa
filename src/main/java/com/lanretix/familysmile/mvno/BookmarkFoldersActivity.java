/*
 * Lists bookmark folders for the folder and parent ids taken from the "bookmark" bundle extra,
 * with -1 kept when no bundle is present. Any user interaction resets the idle timer. Leaving
 * through the home button or a similar hint calls showPrompt(true).
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

public class BookmarkFoldersActivity extends Activity {
	BookmarkFolderAdapter adapter;
	int folderId = -1;
	int parentId = -1;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_folder_list);

		Intent i = getIntent();
		if (i != null) {
			Bundle extras = i.getBundleExtra("bookmark");
			if (extras != null) {
				// getInt returns 0 for a key missing from a present bundle, so -1 survives only
				// when the whole bundle is absent.
				folderId = extras.getInt("id");
				parentId = extras.getInt("parent_id");
			}
		}

		adapter = new BookmarkFolderAdapter(this, folderId, parentId);
		((ListView) findViewById(R.id.bookmark_folder_list_view)).setAdapter(adapter);
		((ListView) findViewById(R.id.bookmark_folder_list_view)).setOnItemClickListener(new BookmarkItemClickListener(this, 0));

		FamilySmile.applyOrientation(this);
	}

	@Override
	public final void onUserInteraction() {
		try {
			// A failed idle reset is logged and otherwise ignored.
			IdleManager.getInstance().resetIdle();
		} catch (IllegalStateException e) {
			Log.e("NS_FamilySmile", "unexpected error.", e);
		}
	}

	@Override
	protected final void onUserLeaveHint() {
		try {
			FamilySmile familySmile = (FamilySmile) getApplication();
			familySmile.showPrompt(true);
		} catch (IllegalStateException e) {
			// ここでException発生しても構わない。
		}
	}
}
