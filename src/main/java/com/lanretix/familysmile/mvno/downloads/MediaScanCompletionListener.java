/*
 * Receives the media scanner's result for a finished download and stores the content URI it
 * produced on that download, then queues the URI for saving.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.Objects;

final class MediaScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener {

    final DownloadTaskThread task;

    MediaScanCompletionListener(DownloadTaskThread task) {
        this.task = task;
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        // When there is no URI, this throws NullPointerException before anything is stored.
        Objects.requireNonNull(uri);
        long downloadItemId = task.download.id;
        // This is the string that the completion notification parses into a URI on Q and later.
        task.download.contentUri = uri.toString();
        DownloadDao.getInstance(task.service.getApplicationContext())
                .queueContentUriUpdate(task.download);
    }
}
