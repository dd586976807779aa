package com.lanretix.familysmile.mvno.downloads;

import android.arch.lifecycle.y_2;
import android.media.MediaScannerConnection;
import android.net.Uri;

final class MediaScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener {

    final DownloadTaskThread task;

    MediaScanCompletionListener(DownloadTaskThread task) {
        this.task = task;
    }

    /**
     * Stores the content URI the media scanner assigned on the download and queues it for writing
     * to the database.
     */
    @Override
    public final void onScanCompleted(String path, Uri uri) {
        y_2.c(uri);
        long downloadItemId = task.download.id;
        task.download.contentUri = uri.toString();
        DownloadDao.getInstance(task.service.getApplicationContext())
                .queueContentUriUpdate(task.download);
    }
}
