/*
 * Applies queued DownloadDao changes to the provider on the handler's looper thread, one update
 * per message, keyed by the row id of the DownloadItem the message carries. Code 1 writes the
 * descriptive fields, code 2 progress and state, and code 3 the content URI; other codes and null
 * messages write nothing.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import com.lanretix.familysmile.mvno.NSDownloadDBProvider;

final class UpdateHandler extends Handler {
    final DownloadDao dao;

    UpdateHandler(DownloadDao downloadDao) {
        this.dao = downloadDao;
    }

    @Override
    public final void handleMessage(Message message) {
        if (message != null) {
            // The item is read when the message runs, so any field changed after queueing is
            // written with its newer value.
            DownloadItem downloadItem = (DownloadItem) message.obj;
            ContentValues contentValues = new ContentValues();
            switch (message.what) {
                case 1:
                    contentValues.put("file_name", downloadItem.fileName);
                    contentValues.put("url", downloadItem.url);
                    contentValues.put("mime_type", downloadItem.mimeType);
                    contentValues.put("total_size", Long.valueOf(downloadItem.totalSize));
                    this.dao.context.getContentResolver().update(NSDownloadDBProvider.CONTENT_URI, contentValues, "_id=" + downloadItem.id, null);
                    return;
                case 2:
                    contentValues.put("current_size", Long.valueOf(downloadItem.downloadedBytes));
                    contentValues.put("state", Integer.valueOf(downloadItem.state));
                    // Every progress or state write also refreshes modified, which the adapter
                    // shows as the date of finished downloads.
                    contentValues.put("modified", Long.valueOf(System.currentTimeMillis()));
                    this.dao.context.getContentResolver().update(NSDownloadDBProvider.CONTENT_URI, contentValues, "_id=" + downloadItem.id, null);
                    return;
                case 3:
                    contentValues.put("content_uri", downloadItem.contentUri);
                    this.dao.context.getApplicationContext().getContentResolver().update(NSDownloadDBProvider.CONTENT_URI, contentValues, "_id=" + downloadItem.id, null);
                    return;
                default:
                    return;
            }
        }
    }
}
