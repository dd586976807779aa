/*
 * Toggles the bookmark state of one history row and reports the outcome with a toast. A type 3 row
 * is removed through BookmarkDatabase. A type 0 row is rewritten in place through the content
 * provider as type 3 under parent 0, at the position BookmarkDatabase.nextPosition gives for that
 * parent.
 */
package com.lanretix.familysmile.mvno;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.view.View;
import android.widget.Toast;

final class BookmarkClickListener implements View.OnClickListener {
    final HistoryAdapter adapter;
    final BookmarkItem item;
    
    BookmarkClickListener(HistoryAdapter historyAdapter, BookmarkItem item) {
        super();
        this.adapter = historyAdapter;
        this.item = item;
    }
    @Override
    public final void onClick(View view) {
        String message;
        boolean result;
        if ((3 == this.item.type)) {
            result = BookmarkDatabase.removeBookmark(adapter
                .activity.getApplicationContext(), this.item.id);
            message = adapter
                .activity.getString((result) ? 
                               R.string.bookmark_msg_delete_ok : 
                               R.string.bookmark_msg_delete_ng);
        }
        else
        {
            if ((0 != this.item.type)) {
                // A row of any type other than 0 or 3 is ignored, with no toast.
                return;
            }
            ContentResolver resolver = adapter
                .activity.getContentResolver();
            int id = this.item.id;
            
            ContentValues values = new ContentValues();
            values.put("type", 3);
            values.put("parent_id", 0);
            values.put("position",BookmarkDatabase.nextPosition(resolver, 0));
            // update returns the number of rows changed, and zero counts as failure, for example
            // when no row matched. For id 42 the selection is "id=42", with no selection
            // arguments.
            result = ((resolver.update(NSDBProvider.CONTENT_URI, values, 
                                     (new StringBuilder()).append("id=").append(id).toString(), 
                                     null) <= 0)) ? false : true;
            message = adapter
                .activity.getString((result) ? 
                               R.string.bookmark_msg_add_ok : 
                               R.string.bookmark_msg_add_ng);
        }
        Toast.makeText(adapter
                .activity, message, Toast.LENGTH_LONG).show();
    }
}
