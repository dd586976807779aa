/*
 * Runs downloads as DownloadTask threads and tracks them in two sets inherited from
 * DownloadsServiceV11: activeTasks for running tasks and pendingItems for items waiting for a
 * network. A "start" intent builds an item from its extras and hands it to DownloadStartThread. A
 * "restore" intent reloads pending database rows, starting each one when the network is connected
 * or queueing it otherwise, and stops the service if none are found. The activity binds through
 * DownloadBinder and calls activeCount, cancelItem, removeItem and cancelAll. cancelAll,
 * cancelItem, removeItem and activeCount hold the service lock. Database work goes through the
 * DownloadDao singleton, and cancel and remove work is handed to helper threads.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lanretix.familysmile.mvno.NSDownloadDBProvider;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

public class DownloadsService extends DownloadsServiceV11 {
	private Binder binder;
	/**
	 * Set through setActivity and not cleared by this class.
	 */
	DownloadsActivity activity;

	public DownloadsService() {
		// Both sets are DownloadsServiceV11's and are guarded by this object's lock; activeCount
		// sums them.
		this.activeTasks = new HashSet();
		this.pendingItems = new HashSet();
		this.binder = new DownloadBinder(this);
	}

	/**
	 * Static entry point for other classes; always passes checkPending, so it returns null when
	 * the database has no pending rows.
	 */
	static DownloadTask resumeDownload(DownloadsService service, DownloadItem item) {
		return service.startDownload(item, true);
	}

	final DownloadTask startDownload(DownloadItem item, boolean checkPending) {
		// With checkPending set, a task starts only if the database has at least one pending row; a
		// null or empty cursor gives null. The cursor is closed even on early return.
		if (checkPending) {
			// Check for pending rows
			Cursor cursor = DownloadDao.getInstance(getApplicationContext()).queryPending(new String[] { "_id" });
			if (cursor == null) {
				return null;
			}
			try {
				if (cursor.getCount() <= 0) {
					return null;
				}
				DownloadTask task = new DownloadTask(getApplicationContext(), this, item);
				task.start();
				return task;
			} finally {
				cursor.close();
			}
		}
		// The returned task is not recorded here; restoreDownloads adds it to activeTasks itself.
		DownloadTask task = new DownloadTask(getApplicationContext(), this, item);
		task.start();
		return task;
	}

	/**
	 * Has downloads
	 */
	public static boolean hasDownloads(Context context) {
		return DownloadDao.getInstance(context).hasFinishedDownloads();
	}

	/**
	 * Clear notification
	 */
	public static void clearNotifications(Context context) {
		// Cancels the notification of every completed download, as the activity does on create.
		Iterator iterator = DownloadDao.getInstance(context).getCompletedIds().iterator();
		while (iterator.hasNext()) {
			int i = (int) (Integer) iterator.next();
			DownloadNotifier.getInstance(context).cancelNotification(i);
		}
	}

	static void deleteDownload(DownloadsService service, DownloadItem item) {
		// A failed row delete is only logged; the file is still removed, but only if it exists as
		// a regular file, so directories are left alone.
		if (!DownloadDao.getInstance(service.getApplicationContext()).deleteDownload(item)) {
			Log.w("NS_FamilySmile", "Unable to delete from db: " + item.id);
		}
		File file = item.getFile();
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}

	static DownloadTask addDownload(DownloadsService service, DownloadItem item) {
		long id = DownloadDao.getInstance(service.getApplicationContext()).insertDownload(item);
		// A negative row id means the insert failed, so no task is started and null is returned.
		if (0L > id) {
			Log.w("NS_FamilySmile", "Unable to start download: " + item.url);
			return null;
		}
		// The row id is stored before the task is built, so the task carries the database id.
		item.id = id;
		DownloadTask task = new DownloadTask(service.getApplicationContext(), service, item);
		task.start();
		return task;
	}

	/**
	 * Returns true only after reading every pending row. A null or empty cursor gives false, and
	 * onStartCommand then stops the service. Network state is checked once, before the loop, and
	 * applies to all rows.
	 */
	private boolean restoreDownloads() {
		Cursor cursor = DownloadDao.getInstance(getApplicationContext()).queryPending(NSDownloadDBProvider.COLUMNS);
		if (cursor == null) {
			return false;
		}
		boolean isEnabled;
		try {
			if (1 > cursor.getCount()) {
				return false;
			}
			NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			boolean isNetworkOn = false;
			if (networkInfo != null) {
				isNetworkOn = networkInfo.isConnected();
			}
			int id = cursor.getColumnIndex("_id");
			int url = cursor.getColumnIndex("url");
			int fileName = cursor.getColumnIndex("file_name");
			int destPath = cursor.getColumnIndex("dest");
			int mimeType = cursor.getColumnIndex("mime_type");
			int totalSize = cursor.getColumnIndex("total_size");
			int currentSize = cursor.getColumnIndex("current_size");
			int modified = cursor.getColumnIndex("modified");
			int status = cursor.getColumnIndex("state");
			int contentUri = cursor.getColumnIndex("content_uri");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				DownloadItem item = new DownloadItem();
				item.id = cursor.getInt(id);
				item.url = cursor.getString(url);
				item.fileName = cursor.getString(fileName);
				item.destination = cursor.getString(destPath);
				item.mimeType = cursor.getString(mimeType);
				item.totalSize = cursor.getLong(totalSize);
				item.downloadedBytes = cursor.getLong(currentSize);
				item.lastModified = cursor.getLong(modified);
				item.state = cursor.getInt(status);
				item.contentUri = cursor.getString(contentUri);
				// State 258 (0x102) is rewritten to 259 (0x103) before restart; both have bit
				// 0x100, so isDownloading still counts the item.
				if (258 == item.state) {
					item.state = 259;
				}
				// The lock is taken per row, so calls such as activeCount can run between rows.
				synchronized (this) {
					if (isNetworkOn) {
						DownloadTask task = startDownload(item, false);
						if (task != null) {
							this.activeTasks.add(task);
						}
					} else {
						this.pendingItems.add(item);
					}
				}
				cursor.moveToNext();
			}
			// Reached only after the whole loop; an exception from the cursor still closes it in
			// the finally block and then propagates.
			isEnabled = true;
		} finally {
			cursor.close();
		}
		return isEnabled;
	}

	final synchronized int activeCount() {
		// Counts pending items as well as running tasks, so cancel-all also covers downloads
		// waiting for a network.
		return this.activeTasks.size() + this.pendingItems.size();
	}

	final void setActivity(DownloadsActivity activity) {
		this.activity = activity;
	}

	public final void refreshTask(DownloadTask task) {
		new DownloadProgressThread(this, task.getInfo()).start();
	}

	final boolean isDownloading(DownloadItem item) {
		// Matches by id rather than object identity, so an item read separately for the same row
		// still matches.
		Iterator taskIterator = this.activeTasks.iterator();
		while (taskIterator.hasNext()) {
			if (((DownloadTask) taskIterator.next()).getInfo().id == item.id) {
				return true;
			}
		}
		Iterator iterator2 = this.pendingItems.iterator();
		while (iterator2.hasNext()) {
			if (((DownloadItem) iterator2.next()).id == item.id) {
				return true;
			}
		}
		// A state with bit 0x100 set still counts as downloading
		return 256 == (item.state & 0x100);
	}

	final synchronized void cancelAll() {
		// Each running task is told to cancel, and pending items are handed to
		// DownloadCancelThread only when there are any.
		Iterator taskIterator = this.activeTasks.iterator();
		while (taskIterator.hasNext()) {
			((DownloadTask) taskIterator.next()).cancel();
		}
		if (!this.pendingItems.isEmpty()) {
			new DownloadCancelThread(this).start();
		}
	}

	final synchronized void cancelItem(DownloadItem item) {
		Iterator taskIterator = this.activeTasks.iterator();
		while (taskIterator.hasNext()) {
			DownloadTask task = (DownloadTask) taskIterator.next();
			// A running task is only cancelled, and the method returns without starting an action
			// thread.
			if (task.getInfo().id == item.id) {
				task.cancel();
				return;
			}
		}
		Iterator iterator2 = this.pendingItems.iterator();
		while (iterator2.hasNext()) {
			DownloadItem pending = (DownloadItem) iterator2.next();
			if (pending.id == item.id) {
				// The loop stops right after the removal, because continuing with this iterator
				// after changing the set would throw ConcurrentModificationException.
				this.pendingItems.remove(pending);
				break;
			}
		}
		// Starts even when the item was in neither set, so the action is applied to any item id
		// passed in.
		new DownloadActionThread(this, item, 1).start();
	}

	/**
	 * Returns false and does nothing while the item has a running task; otherwise it starts the
	 * same action thread as cancelItem and returns true.
	 */
	final synchronized boolean removeItem(DownloadItem item) {
		Iterator taskIterator = this.activeTasks.iterator();
		while (taskIterator.hasNext()) {
			if (((DownloadTask) taskIterator.next()).getInfo().id == item.id) {
				return false;
			}
		}
		new DownloadActionThread(this, item, 1).start();
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The result is unused; the call only obtains the shared database when the service is
		// created. The network receiver is registered by DownloadsServiceV11.onCreate.
		DownloadDao.getInstance(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		// DownloadsServiceV11.onDestroy unregisters the network receiver.
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means the system restarted the service after a kill; nothing is restored
		// in that case.
		if (intent == null) {
			// Restarted by the system without an intent
			return START_STICKY;
		}
		if ("start".equals(intent.getStringExtra("action"))) {
			DownloadItem item = new DownloadItem(intent);
			// A new request always starts at state 0, whatever the intent carried.
			item.state = 0;
			new DownloadStartThread(this, item).start();
		} else if ("restore".equals(intent.getStringExtra("action")) && !restoreDownloads()) {
			stopSelf();
		}
		return START_STICKY;
	}
}
