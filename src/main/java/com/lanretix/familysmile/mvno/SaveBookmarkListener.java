/*
 * Click handler for the save button of AddBookmarkActivity. Once the activity's validateInput
 * passes, it reads the trimmed name, plus the URL unless the item is a folder (type 2). It then
 * updates the existing entry when isEdit is set, or saves a new one, through BookmarkDatabase.
 * Folder nesting is capped at a depth of 5, and a save or move that would exceed it is refused
 * with a message. On every path a non-empty message is toasted, RESULT_OK is set and the activity
 * finishes.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

final class SaveBookmarkListener implements View.OnClickListener {

    SaveBookmarkListener(final AddBookmarkActivity callerActivity,
                         final EditText edit) {
        this.activity = callerActivity;
        this.nameInput = edit;
    }

    @Override
    public final void onClick(final View view) {
        if (AddBookmarkActivity.validateInput(this.activity)) {
            final String name = this.nameInput.getText()
                .toString()
                .trim();
            // 種別 2 はフォルダ
            final String url = (2 != this.activity.type)? this.activity.urlEditText.getText().toString().trim() : "";
            String message;
            if (this.activity.isEdit) {
                if (2 == this.activity.type) {
                    // When a folder is edited, getDepth of its parent plus getFolderDepth of the
                    // folder itself must not exceed 5. For example, 3 + 3 = 6 is refused, while 3
                    // + 2 = 5 passes.
                    final int depth = BookmarkDatabase.getDepth(this.activity.getContentResolver(),
                        this.activity.parentId);
                    if (depth + BookmarkDatabase.getFolderDepth(
                        this.activity.getContentResolver(), this.activity.bookmarkId) > 5) {
                        message = this.activity.getString(R.string.folder_msg_update_ng_layer_over);
                        // An empty string is skipped so that no blank toast appears.
                        if (!message.equals("")) {
                            Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
                        }
                        // A refused move still returns RESULT_OK and finishes, and it returns
                        // early so the update below never runs.
                        this.activity.setResult(Activity.RESULT_OK, new Intent());
                        this.activity.finish();
                        return;
                    }
                }
                final Context appContext = this.activity.getApplicationContext();
                // The boolean from updateBookmark picks the success or failure message, each
                // worded for a folder or a bookmark according to the type.
                if (BookmarkDatabase.updateBookmark(appContext, this.activity.bookmarkId,
                    this.activity.parentId, this.activity.type, name, url)) {
                    if (2 == this.activity.type) {
                        message = this.activity.getString(R.string.folder_msg_update_ok);
                    } else {
                        message = this.activity.getString(R.string.bookmark_msg_update_ok);
                    }
                } else if (2 == this.activity.type) {
                    message = this.activity.getString(R.string.folder_msg_update_ng);
                } else {
                    message = this.activity.getString(R.string.bookmark_msg_update_ng);
                }
            } else if (2 == this.activity.type
                && 5 <= BookmarkDatabase.getDepth(this.activity.getContentResolver(),
                this.activity.parentId)) {
                // A new folder is refused when its parent's depth is already 5 or more, so a
                // parent at depth 4 still accepts one.
                message = this.activity.getString(R.string.folder_msg_save_ng_layer_over);
            } else {
                // Non-folder types, and folders under a shallower parent, are saved with no depth
                // check.
                final Context appContext2 = this.activity.getApplicationContext();
                if (BookmarkDatabase.saveBookmark(appContext2, url, name,
                    this.activity.parentId, this.activity.type)) {
                    if (2 == this.activity.type) {
                        message = this.activity.getString(R.string.folder_msg_save_ok);
                    } else {
                        message = this.activity.getString(R.string.bookmark_msg_save_ok);
                    }
                } else if (2 == this.activity.type) {
                    message = this.activity.getString(R.string.folder_msg_save_ng);
                } else {
                    message = this.activity.getString(R.string.bookmark_msg_save_ng);
                }
            }
            // Reached on every path except the early return for a move that is too deep.
            if (!message.equals("")) {
                Toast.makeText(this.activity, message, Toast.LENGTH_LONG).show();
            }
            // The result code is RESULT_OK whether the database call succeeded or failed; the
            // outcome is reported only by the toast.
            this.activity.setResult(Activity.RESULT_OK, new Intent());
            this.activity.finish();
        }
    }

    final AddBookmarkActivity activity;
    final EditText nameInput;
}
