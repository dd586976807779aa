/*
 * Keeps a foreground service running with a low-importance notification that opens MainActivity.
 * It also starts other services, chosen by bit flags on incoming intents. onCreate and flag 1 call
 * scheduleRestart, which schedules job 1 to run at least 10 s later. That job restarts this
 * service with flag 1, which schedules the job again, forming a loop that onDestroy ends by
 * cancelling job 1. START_STICKY asks the system to recreate the service after it is killed.
 */
package com.lanretix.familysmile.mvno;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;
import com.lanretix.familysmile.mvno.appwatch.FSAccessibilityService;
import util.DeviceUtils;

public class AnshinFilterForegroundService extends Service{

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final void onCreate() {
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Android 12 and later need an explicit mutability flag, so FLAG_IMMUTABLE is used there
		// and 0 on older releases.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, DeviceUtils.isAtLeastS()?PendingIntent.FLAG_IMMUTABLE:0);

		// Notification channels exist only from Oreo; creating a channel whose id already exists
		// does not add a second one.
		if(DeviceUtils.isAtLeastOreo()){
			NotificationChannel notificationChannel = new NotificationChannel("Foreground_Channel", getString(R.string.tasktray_description), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			NotificationManager nManager = getSystemService(NotificationManager.class);
			nManager.createNotificationChannel(notificationChannel);
		}

		// The string resource id doubles as the notification id.
		startForeground(R.string.tasktray_description, 
				new NotificationCompat.Builder(this, "Foreground_Channel")
				.setContentIntent(pIntent)
				.setSmallIcon(R.drawable.ic_stat_notify)
				.setTicker(getText(R.string.app_name))
				.setContentTitle(getText(R.string.app_name))
				.setContentText(getText(R.string.tasktray_description))
				.setWhen(System.currentTimeMillis()).build());

		scheduleRestart();
	}
	
	@Override
	public final void onDestroy(){
		JobScheduler js = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Job id 1 matches the one built in scheduleRestart; cancelling it stops the restart loop.
		js.cancel(1);
		
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			// the intent flags select which services to (re)start
			int fg = intent.getFlags();
			
			// Each bit is tested on its own; for example, flags 0x6 start both AppFilteringService
			// and FSAccessibilityService.
			if((fg & 1) == 1){
				scheduleRestart();
			}
			
			if((fg&2) == 2){
				Intent i = new Intent(this, AppFilteringService.class);
				String act = intent.getStringExtra("appAction");
				if(act!=null){
					i.setAction(act);
				}
				// Flags from the appFlags extra are passed on to the started service; a missing
				// extra adds 0, which changes nothing.
				i.addFlags(intent.getIntExtra("appFlags",0));
				startService(i);
			}
			
			if((fg&4) == 4){
				Intent i = new Intent(this, FSAccessibilityService.class);
				String act = intent.getStringExtra("accessibilityAction");
				if(act!=null){
					i.setAction(act);
				}
				i.addFlags(intent.getIntExtra("accessibilityFlag",0));
				startService(i);
			}
			
			if((fg&0x10) == 0x10){
				Intent i = new Intent(this, AuthenticationService.class);
				String act = intent.getStringExtra("authenticationAction");
				if(act!=null){
					i.setAction(act);
				}
				// Only the action is forwarded to the authentication service, with no extra flags.
				startService(i);
			}
			
			if((fg&0x20) == 0x20){
				Intent i = new Intent(this, RegistrationIntentService.class);
				startService(i);
			}
		}
		return START_STICKY;
	}
	
	private void scheduleRestart(){
		ComponentName serviceComponent = new ComponentName(this, RestartJobService.class);
		
		startService(new Intent(this, RestartJobService.class));
		
		// Scheduling again with the same id 1 replaces the pending job, so repeated calls do not
		// pile up jobs.
		JobInfo.Builder builder = new JobInfo.Builder(1, serviceComponent);
		builder.setMinimumLatency(10000);
		
		JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
		jobScheduler.schedule(builder.build());
	}
	
	/**
	 * startForegroundService needs API 26, hence the Oreo target.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static class RestartJobService extends JobService{

		@Override
		public final boolean onStartJob(JobParameters params) {
			Intent foregroundIntent = new Intent(this, AnshinFilterForegroundService.class);
			foregroundIntent.addFlags(1);
			startForegroundService(foregroundIntent);
			// Returning true tells JobScheduler the job is still running after this method
			// returns.
			return true;
		}

		@Override
		public final boolean onStopJob(JobParameters params) {
			// Returning false tells the scheduler not to reschedule the stopped job.
			stopSelf();
			return false;
		}
	}
}
