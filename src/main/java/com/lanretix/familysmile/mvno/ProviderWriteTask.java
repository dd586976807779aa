package com.lanretix.familysmile.mvno;

import android.os.AsyncTask;

/**
 * Runs BookmarkDatabase.touchUrl off the main thread with the page title and URL; returns no
 * result.
 */
final class ProviderWriteTask extends AsyncTask
{
    final String title;
    final String url;
    final MainActivity activity;
    
    @Override
    protected final Object doInBackground(final Object[] array) {
        BookmarkDatabase.touchUrl(this.activity.getContentResolver(), this.title, this.url);
        return null;
    }
    
    ProviderWriteTask(final MainActivity activity, final String title, final String url) {
        this.activity = activity;
        this.title = title;
        this.url = url;
    }
}
