/*
 * Runs a background worker while the settings store has its key, and schedules a repeating alarm
 * that starts this service again roughly every 10 seconds. onCreate stops the service at once when
 * the key is missing. Otherwise it loads the block state from the application, arms the alarm and
 * starts a WorkerThread. onDestroy stops the worker, and it cancels the alarm only when the key is
 * missing. The status field is shared with isInactive and refreshState.
 */
package com.lanretix.familysmile.mvno;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

public class AppDetailBlockService extends Service {

	private WorkerThread worker;
	/**
	 * Starts as EMPTY and changes only through refreshState; isInactive treats EMPTY and INACTIVE
	 * alike.
	 */
	BlockState status;
	private Binder binder;

	public AppDetailBlockService() {
		this.status = BlockState.EMPTY;
		this.binder = new LocalBinder(this);
	}

	static boolean isInactive(AppDetailBlockService service) {
		return service.status == BlockState.EMPTY || service.status == BlockState.INACTIVE;
	}

	// Stop detecting.
	private synchronized void stopWorker() {
		if (this.worker != null) {
			this.worker.quit();
			this.worker.interrupt();
			this.worker = null;
		}
		// The alarm is cancelled only when the key is missing; otherwise it keeps firing after
		// destroy and starts the service again.
		if (SettingsStore.requireInstance().isKeyMissing()) {
			AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// This intent matches the one built in onCreate, so cancel targets that same alarm.
			PendingIntent sender = PendingIntent.getService(this, 0, new Intent(this, AppDetailBlockService.class),
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			manager.cancel(sender);
		}
	}

	public final synchronized void refreshState() {
		this.status = ((FamilySmile) getApplicationContext()).getBlockState();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (SettingsStore.requireInstance().isKeyMissing()) {
			// Stop self while disabled.
			stopSelf();
		} else {
			// Runs before the worker starts, so status already holds the application's state.
			refreshState();
			{
				// Fire this service every 10 sec.
				AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				PendingIntent sender = PendingIntent.getService(this, 0, new Intent(this, AppDetailBlockService.class),
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				// ELAPSED_REALTIME does not wake the device; the first firing is due now, then
				// about every 10000 ms with inexact timing.
				manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 10000, sender);
			}
			this.worker = new WorkerThread(this);
			this.worker.start();
		}
	}

	@Override
	public void onDestroy() {
		stopWorker();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each alarm firing lands here, and nothing is done besides asking the system to recreate
		// the service if it is killed.
		return START_STICKY;
	}
}
