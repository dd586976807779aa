/*
 * LinearLayout that inflates the bookmark_folder layout into itself when constructed.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.widget.LinearLayout;

final class BookmarkFolderView extends LinearLayout {
	
	BookmarkFolderView(Context context) {
		super(context);
		inflate(context, R.layout.bookmark_folder, this);
	}
}
