package com.lanretix.familysmile.mvno;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Saves the bitmap through BookmarkDatabase.saveFavicon off the main thread, with the two strings
 * passed as given.
 */
final class ImageSaveTask extends AsyncTask
{
    final MainActivity activity;
    final String first;
    final String second;
    final Bitmap bitmap;
    
    @Override
    protected final Object doInBackground(final Object[] array) {
        final Void[] array2 = (Void[])array;
        BookmarkDatabase.saveFavicon(this.activity.getContentResolver(), this.first, this.second, this.bitmap);
        return null;
    }
    
    ImageSaveTask(final MainActivity activity, final String first, final String second, final Bitmap bitmap) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.bitmap = bitmap;
    }
}
