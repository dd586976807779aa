package com.lanretix.familysmile.mvno;

import android.widget.TabHost;

/**
 * The first visit to each tab builds its adapter, and later visits only refresh it. Other tab tags
 * are ignored.
 */
final class BookmarksTabChangeListener implements TabHost.OnTabChangeListener
{
    final BookmarksActivity activity;
    
    BookmarksTabChangeListener(final BookmarksActivity activity) {
        super();
        this.activity = activity;
    }
    
    public final void onTabChanged(final String s) {
        if ("tabBookmarks".equals(s)) {
            if (this.activity.bookmarkAdapter == null) {
                this.activity.initBookmarksTab();
                return;
            }
            this.activity.refreshBookmarks();
        }
        else if ("tabHistory".equals(s)) {
            if (this.activity.historyAdapter == null) {
                BookmarksActivity.initHistoryTab(this.activity);
                return;
            }
            BookmarksActivity.refreshHistory(this.activity);
        }
    }
}
