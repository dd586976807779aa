package com.lanretix.familysmile.mvno;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Saves the bitmap through BookmarkDatabase.saveFavicon off the main thread, for the page's URL and
 * its original URL.
 */
final class ImageSaveTask extends AsyncTask
{
    final MainActivity activity;
    final String url;
    final String originalUrl;
    final Bitmap bitmap;
    
    @Override
    protected final Object doInBackground(final Object[] array) {
        BookmarkDatabase.saveFavicon(this.activity.getContentResolver(), this.url, this.originalUrl, this.bitmap);
        return null;
    }
    
    ImageSaveTask(final MainActivity activity, final String url, final String originalUrl, final Bitmap bitmap) {
        this.activity = activity;
        this.url = url;
        this.originalUrl = originalUrl;
        this.bitmap = bitmap;
    }
}
