package com.lanretix.familysmile.mvno;

import android.os.AsyncTask;

/**
 * Runs BookmarkDatabase.touchUrl off the main thread with the two strings as given; returns no
 * result.
 */
final class ProviderWriteTask extends AsyncTask
{
    final String first;
    final String second;
    final MainActivity activity;
    
    @Override
    protected final Object doInBackground(final Object[] array) {
        final Void[] array2 = (Void[])array;
        BookmarkDatabase.touchUrl(this.activity.getContentResolver(), this.first, this.second);
        return null;
    }
    
    ProviderWriteTask(final MainActivity activity, final String first, final String second) {
        this.activity = activity;
        this.first = first;
        this.second = second;
    }
}
