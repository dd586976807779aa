/*
 * Reads and writes download records through the downloads content provider, with one shared
 * instance per process. Inserts, deletes and queries run on the caller's thread, while the three
 * queue methods post the item to UpdateHandler, which writes the changed columns later on the
 * thread that owns the handler. The queries split records by state: 0 up to 511 counts as pending,
 * 512 up to 1023 as finished, and state 512 alone is the one the two cleanup methods check for a
 * missing file or unreadable content.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.lanretix.familysmile.mvno.NSDownloadDBProvider;

import util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DownloadDao {
    private static volatile DownloadDao instance;
    /**
     * Handler() binds to the Looper of the thread that builds the first instance, so that thread
     * must have a looper, and every queued update runs on it.
     */
    private Handler handler = new UpdateHandler(this);
    Context context;

    private DownloadDao(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile field builds the instance once; the context given on
     * the first call is kept and contexts passed later are ignored.
     */
    public static DownloadDao getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadDao.class) {
                if (instance == null) {
                    instance = new DownloadDao(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the new row id parsed from the URI the provider hands back, or -1 when the insert
     * yields no URI. A new record starts in state 0, pending, with the current time as its
     * modified stamp.
     */
    final long insertDownload(DownloadItem downloadItem) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("file_name", downloadItem.fileName);
        contentValues.put("dest", downloadItem.destination);
        contentValues.put("url", downloadItem.url);
        contentValues.put("user_agent", downloadItem.userAgent);
        contentValues.put("mime_type", downloadItem.mimeType);
        contentValues.put("total_size", Long.valueOf(downloadItem.totalSize));
        contentValues.put("cookies", downloadItem.cookies);
        contentValues.put("modified", Long.valueOf(System.currentTimeMillis()));
        contentValues.put("state", Integer.valueOf(0));
        contentValues.put("content_uri", downloadItem.contentUri);
        Uri uri = this.context.getContentResolver().insert(NSDownloadDBProvider.CONTENT_URI, contentValues);
        if (uri == null) {
            return -1;
        }
        return ContentUris.parseId(uri);
    }

    final boolean deleteDownload(DownloadItem downloadItem) {
        // Below Android Q the media entry behind contentUri is removed too, matched on its _data
        // path built as destination + "/" + fileName; the deleted count is only logged.
        if (!DeviceUtils.isAtLeastQ() && downloadItem.contentUri != null) {
            Log.e("NS_FamilySmile", "DeleteContent: " + this.context.getContentResolver().delete(Uri.parse(downloadItem.contentUri), "_data=?", new String[]{downloadItem.destination + "/" + downloadItem.fileName}));
        }
        // True only if the provider removed at least one row with this id.
        if (this.context.getContentResolver().delete(NSDownloadDBProvider.CONTENT_URI, new StringBuilder("_id=").append(downloadItem.id).toString(), null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Posts code 1, which UpdateHandler turns into an update of name, URL, MIME type and total
     * size; returns false if the message could not be queued.
     */
    final boolean queueNameUpdate(DownloadItem downloadItem) {
        Message message = new Message();
        message.what = 1;
        message.obj = downloadItem;
        return this.handler.sendMessage(message);
    }

    /**
     * Code 2 writes the downloaded bytes and the state and refreshes the modified time.
     */
    final boolean queueStateUpdate(DownloadItem downloadItem) {
        Message message = new Message();
        message.what = 2;
        message.obj = downloadItem;
        return this.handler.sendMessage(message);
    }

    /**
     * Code 3 writes only the content URI.
     */
    public final boolean queueContentUriUpdate(DownloadItem downloadItem) {
        Message message = new Message();
        message.what = 3;
        message.obj = downloadItem;
        return this.handler.sendMessage(message);
    }

    // counts the records whose state lies in [512, 1024)
    final boolean hasFinishedDownloads() {
        // COUNT(_id) yields one row with one column, read as an int; a null cursor leaves the
        // count at 0.
        Cursor query = this.context.getContentResolver().query(NSDownloadDBProvider.CONTENT_URI, new String[]{"COUNT(_id) AS COUNT"}, new StringBuilder("state>=").append(String.valueOf(512)).append(" AND ").append("state").append("<").append(String.valueOf(1024)).toString(), null, null);
        int i = 0;
        if (query != null) {
            if (query.moveToLast()) {
                i = query.getInt(0);
            }
            query.close();
        }
        return i > 0;
    }

    final List removeFinishedIds() {
        List arrayList;
        // Collects the ids first, then deletes with the same state range, so the returned list
        // names the removed records; a null cursor returns an empty list and deletes nothing.
        Cursor query = this.context.getContentResolver().query(NSDownloadDBProvider.CONTENT_URI, new String[]{"_id"}, "state>=? AND state<?", new String[]{String.valueOf(512), String.valueOf(1024)}, null);
        if (query == null) {
            return new ArrayList();
        }
        arrayList = new ArrayList(query.getCount());
        try {
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // adds nothing.
            query.moveToFirst();
            while (!query.isAfterLast()) {
                arrayList.add(Integer.valueOf(query.getInt(0)));
                query.moveToNext();
            }
        } finally {
            query.close();
        }
        this.context.getContentResolver().delete(NSDownloadDBProvider.CONTENT_URI, new StringBuilder("state>=").append(String.valueOf(512)).append(" AND ").append("state").append("<").append(String.valueOf(1024)).toString(), null);
        return arrayList;
    }

    /**
     * Ids of the records in state [512, 1024); nothing is deleted.
     */
    public final List<Integer> getCompletedIds() {
        List<Integer> arrayList = new ArrayList<Integer>();
        Cursor query = this.context.getContentResolver().query(NSDownloadDBProvider.CONTENT_URI, new String[]{"_id"}, "state>=? AND state<?", new String[]{String.valueOf(512), String.valueOf(1024)}, null);
        if (query == null) {
            return arrayList;
        }
        try {
            while (query.moveToNext()) {
                arrayList.add(Integer.valueOf(query.getInt(0)));
            }
        } finally {
            query.close();
        }
        return arrayList;
    }

    final Cursor queryPending(String[] projection) {
        // Selects states 0 through 511; the caller owns the returned cursor, which may be null,
        // and must close it.
        return this.context.getContentResolver().query(NSDownloadDBProvider.CONTENT_URI, projection, "state>=? AND state<?", new String[]{String.valueOf(0), String.valueOf(512)}, null);
    }

    final List removeMissingFiles() {
        List arrayList;
        // Only rows in state 512 are checked; a row whose dest or file_name is an empty string is
        // kept, since no file path can be built for it.
        Cursor query = this.context.getContentResolver().query(NSDownloadDBProvider.CONTENT_URI, new String[]{"_id", "dest", "file_name"}, "state=512", null, null);
        if (query == null) {
            arrayList = new ArrayList();
        } else {
            arrayList = new ArrayList();
            try {
                int idColumn = query.getColumnIndex("_id");
                int destColumn = query.getColumnIndex("dest");
                int fileNameColumn = query.getColumnIndex("file_name");
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    String dest = query.getString(destColumn);
                    String fileName = query.getString(fileNameColumn);
                    if (!"".equals(dest)) {
                        if (!"".equals(fileName)) {
                            // For example dest "/sdcard/Download" with fileName "a.pdf" checks
                            // /sdcard/Download/a.pdf, and when that file is absent the row's id is
                            // marked for removal.
                            if (!new File(dest, fileName).exists()) {
                                arrayList.add(Integer.valueOf(query.getInt(idColumn)));
                            }
                        }
                    }
                    query.moveToNext();
                }
            } finally {
                query.close();
            }
        }
        // Deletion waits until the cursor is closed and removes one id at a time.
        if (!arrayList.isEmpty()) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                this.context.getContentResolver().delete(NSDownloadDBProvider.CONTENT_URI, "_id=" + ((Integer) it.next()).intValue(), null);
            }
        }
        return arrayList;
    }

    private boolean deleteByContentUri(String str) {
        // Removes every row sharing this content URI, not just one id; true if any row went.
        return this.context.getContentResolver().delete(NSDownloadDBProvider.CONTENT_URI, "content_uri=?", new String[]{str}) > 0;
    }

    /**
     * Probes finished rows in state 512 by opening their content URI for reading; rows with no
     * URI, or whose open throws SecurityException, are deleted and their ids returned, while any
     * other failure keeps the row.
     */
    public final List listInvalidContentIds() {
        ParcelFileDescriptor parcelFileDescriptor = null;
        List arrayList = new ArrayList();
        Cursor query = this.context.getContentResolver().query(NSDownloadDBProvider.CONTENT_URI, new String[]{"_id", "content_uri"}, "state=512", null, null);
        if (query == null) {
            return arrayList;
        }
        int idColumn = query.getColumnIndex("_id");
        int contentUriColumn = query.getColumnIndex("content_uri");
        while (query.moveToNext()) {
            String contentUri = query.getString(contentUriColumn);
            if (contentUri == null || contentUri.length() <= 0) {
                deleteByContentUri(contentUri);
                arrayList.add(Integer.valueOf(query.getInt(idColumn)));
            } else {
                try {
                    parcelFileDescriptor = this.context.getContentResolver().openFileDescriptor(Uri.parse(contentUri), "r");
                } catch (SecurityException e) {
                    // the content can no longer be read, so its record is dropped
                    deleteByContentUri(contentUri);
                    arrayList.add(Integer.valueOf(query.getInt(idColumn)));
                } catch (Throwable th) {
                    // any other failure leaves the record in place
                } finally {
                    // The descriptor is opened only to test access, so it is closed right away and
                    // a failed close is ignored.
                    if (parcelFileDescriptor != null) {
                        try {
                            parcelFileDescriptor.close();
                        } catch (Exception e2) {
                        }
                    }
                }
            }
        }
        query.close();
        return arrayList;
    }
}
