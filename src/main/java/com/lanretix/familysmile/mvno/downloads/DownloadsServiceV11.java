/*
 * Takes commands through onStartCommand, where an action extra selects start, restore from the
 * database or cancel by id, and serves bound activities through DownloadBinder. Database writes,
 * deletes and the cancelling of waiting items run on helper threads started here. DownloadTask
 * objects report back through finishTask, saveTaskName and saveTaskProgress, each of which also
 * hands its work to a new thread. The NetworkChangeReceiver registered in onCreate and removed in
 * onDestroy lasts as long as the service. Items are looked up by id, not by object.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.util.Log;

import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.NSDownloadDBProvider;
import util.DeviceUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Runs downloads, keeping running tasks in activeTasks and network-waiting items in pendingItems.
 * restoreFromDatabase, cancelDownload, cancelAllDownloads, deleteItem and getItemCount synchronize
 * on the service while touching them.
 */
public class DownloadsServiceV11 extends Service
{

    public DownloadsServiceV11()
    {
        activeTasks = new HashSet();
        pendingItems = new HashSet();
        binder = new DownloadBinder(this);
    }

    /**
     * Removes the item's database row and logs when that fails, then deletes the stored data. From
     * Q on it deletes the document behind contentUri and swallows any error; on older versions it
     * deletes the file at destination/fileName only if that is an existing regular file.
     */
    static void deleteDownloadedFile(DownloadsServiceV11 downloadsservicev11, DownloadItem downloaditem)
    {
        if (!DownloadDao.getInstance(downloadsservicev11.getApplicationContext()).deleteDownload(downloaditem))
        {
            Log.w("NS_FamilySmile", (new StringBuilder("Unable to delete from db: ")).append(downloaditem.id).toString());
        }
        if (DeviceUtils.isAtLeastQ())
        {
            try
            {
                DocumentsContract.deleteDocument(downloadsservicev11.getContentResolver(), Uri.parse(downloaditem.contentUri));
            }
            catch (Throwable throwable)
            {
                return;
            }
        } else
        {
            File file = downloaditem.getFile();
            if (file.exists() && file.isFile())
            {
                file.delete();
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // A null intent, as a sticky restart may deliver, makes this line throw; the catch
            // absorbs that and any other exception, and START_STICKY is returned either way.
            String action = intent.getStringExtra("action");
            if ("start".equals(action))
            {
                // The item is built from this intent's extras, so a start command must carry the
                // url, dest and other keys that DownloadItem reads.
                DownloadItem downloaditem = new DownloadItem(intent);
                downloaditem.state = 0;
                (new DownloadStartThread(this, downloaditem)).start();
            } else
            if ("restore".equals(action))
            {
                // With nothing to restore (no cursor or no pending rows) the service stops itself.
                if (!restoreFromDatabase())
                {
                    stopSelf();
                }
            } else
            if ("jp.netstar.familysmile.downloads.DownloadsServiceV11.ACTION_CANCEL_DOWNLOAD".equals(action))
            {
                int itemId = intent.getIntExtra("item_id", 0);
                // The default 0 and any negative id are ignored. An item carrying only the id is
                // enough, because cancelDownload matches by id and copies the content URI from a
                // pending entry.
                if (itemId > 0)
                {
                    DownloadItem downloaditem = new DownloadItem();
                    downloaditem.id = itemId;
                    cancelDownload(downloaditem);
                    DownloadNotifier.getInstance(getApplicationContext()).cancelNotification(itemId);
                }
            }
        }
        catch (Exception exception)
        {
            return START_STICKY;
        }
        return START_STICKY;
    }

    /**
     * Returns the live set, not a copy, so changes made through it show in getItemCount and
     * isDownloading.
     */
    static Set pendingItemsOf(DownloadsServiceV11 service)
    {
        return service.pendingItems;
    }

    /**
     * Starts a task only if the database still has pending rows (checkPending is true); the
     * returned task is not added to activeTasks here.
     */
    static DownloadTask resumeDownload(DownloadsServiceV11 service, DownloadItem downloaditem)
    {
        return service.startDownloadTask(downloaditem, true);
    }

    static Set activeTasksOf(DownloadsServiceV11 service)
    {
        return service.activeTasks;
    }

    public static boolean hasDownloads(Context context)
    {
        return DownloadDao.getInstance(context).hasFinishedDownloads();
    }

    /**
     * For each finished id removed from the database, the matching notification is also cancelled.
     */
    public static void clearFinishedDownloads(Context context)
    {
        for (Iterator iterator = DownloadDao.getInstance(context).removeFinishedIds().iterator(); iterator.hasNext(); DownloadNotifier.getInstance(context).cancelNotification(((Integer)iterator.next()).intValue())) { }
    }

    private boolean restoreFromDatabase()
    {
        Cursor cursor = DownloadDao.getInstance(getApplicationContext()).queryPending(NSDownloadDBProvider.COLUMNS);
        if (cursor == null)
        {
            return false;
        }
        try
        {
            // A null cursor and an empty result both return false, which makes onStartCommand stop
            // the service; the finally block still closes the cursor on that early return.
            if (1 > cursor.getCount())
            {
                return false;
            }
            // Connectivity is sampled once before the loop, so every row in one call is either
            // started or placed in pendingItems.
            NetworkInfo networkinfo = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            int idColumn = cursor.getColumnIndex("_id");
            int urlColumn = cursor.getColumnIndex("url");
            int fileNameColumn = cursor.getColumnIndex("file_name");
            int destColumn = cursor.getColumnIndex("dest");
            int mimeTypeColumn = cursor.getColumnIndex("mime_type");
            int totalSizeColumn = cursor.getColumnIndex("total_size");
            int currentSizeColumn = cursor.getColumnIndex("current_size");
            int modifiedColumn = cursor.getColumnIndex("modified");
            int stateColumn = cursor.getColumnIndex("state");
            int contentUriColumn = cursor.getColumnIndex("content_uri");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            {
                DownloadItem downloaditem = new DownloadItem();
                downloaditem.id = cursor.getInt(idColumn);
                downloaditem.url = cursor.getString(urlColumn);
                downloaditem.fileName = cursor.getString(fileNameColumn);
                downloaditem.destination = cursor.getString(destColumn);
                downloaditem.mimeType = cursor.getString(mimeTypeColumn);
                downloaditem.totalSize = cursor.getLong(totalSizeColumn);
                downloaditem.downloadedBytes = cursor.getLong(currentSizeColumn);
                downloaditem.lastModified = cursor.getLong(modifiedColumn);
                downloaditem.state = cursor.getInt(stateColumn);
                downloaditem.contentUri = cursor.getString(contentUriColumn);
                // A restored state of 258 is rewritten to 259 before the item is queued; other
                // states pass through unchanged.
                if (258 == downloaditem.state)
                {
                    downloaditem.state = 259;
                }
                synchronized (this)
                {
                    // An id already in either set is skipped, so repeated restore commands do not
                    // start a second task for a row that is already tracked.
                    boolean alreadyQueued = false;
                    for (Iterator iterator = activeTasks.iterator(); iterator.hasNext();)
                    {
                        if (((DownloadTask)iterator.next()).getInfo().id == downloaditem.id)
                        {
                            alreadyQueued = true;
                            break;
                        }
                    }
                    if (!alreadyQueued)
                    {
                        for (Iterator iterator1 = pendingItems.iterator(); iterator1.hasNext();)
                        {
                            if (((DownloadItem)iterator1.next()).id == downloaditem.id)
                            {
                                alreadyQueued = true;
                                break;
                            }
                        }
                    }
                    if (alreadyQueued)
                    {
                        continue;
                    }
                    // Without a connection the item waits in the pending set
                    if (networkinfo != null && networkinfo.isConnected())
                    {
                        DownloadTask downloadtask = startDownloadTask(downloaditem, false);
                        if (downloadtask != null)
                        {
                            activeTasks.add(downloadtask);
                        }
                    } else
                    {
                        pendingItems.add(downloaditem);
                    }
                }
            }

        }
        finally
        {
            cursor.close();
        }
        // True is returned even when every row was skipped as already tracked.
        return true;
    }

    /**
     * Creates a DownloadTask for this service and starts it; recording it in activeTasks is left
     * to the caller, as restoreFromDatabase does.
     */
    final DownloadTask startDownloadTask(DownloadItem downloaditem, boolean checkPending)
    {
        // With checkPending set, the task starts only if the database still holds at least one
        // pending row; otherwise null is returned and nothing starts.
        if (checkPending)
        {
            Cursor cursor = DownloadDao.getInstance(getApplicationContext()).queryPending((new String[] {
                "_id"
            }));
            if (cursor == null)
            {
                return null;
            }
            DownloadTask downloadtask;
            try
            {
                // No pending rows means null is returned, and the finally block still closes the
                // cursor.
                if (cursor.getCount() <= 0)
                {
                    return null;
                }
                downloadtask = new DownloadTask(getApplicationContext(), this, downloaditem);
                downloadtask.start();
            }
            finally
            {
                cursor.close();
            }
            return downloadtask;
        } else
        {
            DownloadTask downloadtask = new DownloadTask(getApplicationContext(), this, downloaditem);
            downloadtask.start();
            return downloadtask;
        }
    }

    final synchronized void cancelDownload(DownloadItem downloaditem)
    {
        for (Iterator iterator = activeTasks.iterator(); iterator.hasNext();)
        {
            DownloadTask downloadtask = (DownloadTask)iterator.next();
            // A running task is cancelled and nothing else happens; the action thread below runs only
            // for items that are not active.
            if (downloadtask.getInfo().id == downloaditem.id)
            {
                downloadtask.cancel();
                return;
            }
        }
        // For an item that is not running, a matching pending entry is removed and its content URI
        // copied onto the given item, which may be the id-only item from onStartCommand. The
        // action thread with code 1 starts even when no entry matched.
        for (Iterator iterator1 = pendingItems.iterator(); iterator1.hasNext();)
        {
            DownloadItem downloaditem1 = (DownloadItem)iterator1.next();
            if (downloaditem1.id == downloaditem.id)
            {
                downloaditem.contentUri = downloaditem1.contentUri;
                pendingItems.remove(downloaditem1);
                break;
            }
        }
        (new DownloadActionThread(this, downloaditem, 1)).start();
    }

    final synchronized void cancelAllDownloads()
    {
        // Running tasks are cancelled in place; pending items go to a separate thread only when there
        // are any.
        for (Iterator iterator = activeTasks.iterator(); iterator.hasNext(); ((DownloadTask)iterator.next()).cancel()) { }
        if (!pendingItems.isEmpty())
        {
            (new DownloadCancelThread(this)).start();
        }
        return;
    }

    final synchronized boolean deleteItem(DownloadItem downloaditem)
    {
        // An item that is still an active task is refused with false and nothing starts; any other
        // item, pending or finished, gets the same action thread with code 1 that cancel uses.
        for (Iterator iterator = activeTasks.iterator(); iterator.hasNext();)
        {
            DownloadTask downloadtask = (DownloadTask)iterator.next();
            if (downloadtask.getInfo().id == downloaditem.id)
            {
                return false;
            }
        }
        (new DownloadActionThread(this, downloaditem, 1)).start();
        return true;
    }

    final synchronized int getItemCount()
    {
        // Counts running plus waiting items, so 2 active and 3 pending give 5; the activity uses
        // this to enable the cancel-all item and to word its prompt.
        return activeTasks.size() + pendingItems.size();
    }

    /**
     * True when the id is running or waiting, or when the state has bit 0x100, so a state of 259
     * (0x103) counts as downloading and 0x200 does not.
     */
    boolean isDownloading(DownloadItem downloaditem)
    {
        for (Iterator iterator = activeTasks.iterator(); iterator.hasNext();)
        {
            DownloadTask downloadtask = (DownloadTask)iterator.next();
            if (downloadtask.getInfo().id == downloaditem.id)
            {
                return true;
            }
        }
        for (Iterator iterator1 = pendingItems.iterator(); iterator1.hasNext();)
        {
            DownloadItem downloaditem1 = (DownloadItem)iterator1.next();
            if (downloaditem1.id == downloaditem.id)
            {
                return true;
            }
        }
        return (downloaditem.state & 0x100) == 256;
    }

    /**
     * Each task callback starts a new thread and returns at once; saveTaskName uses the action
     * thread with code 0, unlike the code 1 used by cancel and delete.
     */
    public final void finishTask(DownloadTask downloadtask)
    {
        (new DownloadTaskThread(this, downloadtask)).start();
    }

    public final void saveTaskName(DownloadTask downloadtask)
    {
        (new DownloadActionThread(this, downloadtask.getInfo(), 0)).start();
    }

    public final void saveTaskProgress(DownloadTask downloadtask)
    {
        (new DownloadProgressThread(this, downloadtask.getInfo())).start();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The DAO singleton is created up front, before any command needs it.
        DownloadDao.getInstance(getApplicationContext());
        receiver = new NetworkChangeReceiver(this);
        // From Tiramisu on, the receiver is registered with RECEIVER_NOT_EXPORTED so other apps
        // cannot send to it; onDestroy unregisters this same instance.
        if (DeviceUtils.isAtLeastTiramisu())
        {
            registerReceiver(receiver, receiver.filter, Context.RECEIVER_NOT_EXPORTED);
        } else
        {
            registerReceiver(receiver, receiver.filter);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * An item is blocked when the application object's checkUrl returns false as the first element
     * of its pair for the item's URL.
     */
    final boolean isBlocked(DownloadTask downloadtask)
    {
        DownloadItem downloaditem = downloadtask.getInfo();
        return !((Boolean)((FamilySmile)getApplication()).checkUrl(downloaditem.url).first).booleanValue();
    }

    public static final int FLAG_NONE;
    private NetworkChangeReceiver receiver;
    HashSet<DownloadTask> activeTasks;
    private Binder binder;
    HashSet<DownloadItem> pendingItems;

    static 
    {
        FLAG_NONE = 0;
    }
}
