/*
 * A row view with no state of its own: the constructor inflates the folder-header layout straight
 * into this LinearLayout.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The back row shown at the top of a folder, leading one level up.
 */
final class FolderHeaderView extends LinearLayout {

    FolderHeaderView(Context context) {
        super(context);
        inflate(context, R.layout.bookmark_folder_header_row, this);
    }
}
