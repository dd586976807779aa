/*
 * A started, unbound service that runs app filtering. Each start intent carries commands as bit
 * flags in Intent.getFlags, and onStartCommand handles them in a fixed order. If the settings key
 * is missing, onCreate stops the service at once. Otherwise it schedules the watch alarm, loads
 * the license state and allow lists from preferences, starts filtering and registers screen-on/off
 * receivers. Below Lollipop, filtering runs on a TaskMonitorThread; from Lollipop on, a
 * single-thread scheduler runs AccessibilityNotificationTask every 15 seconds. The watch alarm
 * restarts the service with bit 4 every 10 seconds.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.MainActivity;
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.SettingsStore;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import util.DeviceUtils;

public class AppFilteringService extends Service
{
  public static final int NO_FLAGS = 0;
  /**
   * Read by the notification task and the monitor thread; its value is not used.
   */
  static int NOTIFICATION_FLAG = 0;

  /**
   * Holds the value from getLicenseState. isFilterActive treats 2 and 4 as active, and onCreate
   * starts it at 2 until reloadSettings runs.
   */
  private int filterMode;

  private ScreenStateReceiver screenStateReceiver;
  PackageChangedReceiver packageChangedReceiver;
  /**
   * Package names whose stored preference value is "allow"; loadAppLists rebuilds this set.
   */
  HashSet allowedApps;
  /**
   * Package names whose stored preference value is "white_allow", rebuilt together with
   * allowedApps.
   */
  HashSet whiteAllowedApps;
  private ScheduledExecutorService scheduler;
  /**
   * Non-null only while a monitor thread exists; startFiltering creates one only below Lollipop,
   * and stopFiltering clears it.
   */
  TaskMonitorThread filterThread;
  /**
   * Set by requestUpdate and cleared by clearUpdatePending; refreshPending pairs the same way with
   * requestRefresh and clearRefreshPending.
   */
  static boolean updatePending;
  static boolean refreshPending;

  @SuppressLint("NewApi")
  private void scheduleWatchAlarm()
  {
    // Without exact-alarm permission no alarm is set, so the 10-second restart chain stops here.
    if (DeviceUtils.canScheduleExactAlarms(this))
    {
      final AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
      final Intent serviceIntent = new Intent(this, AppFilteringService.class);
      // the alarm restarts this service with the reschedule flag
      serviceIntent.setFlags(4);
      final int flags = DeviceUtils.isAtLeastS() ? PendingIntent.FLAG_IMMUTABLE : 0;
      // FLAG_CANCEL_CURRENT replaces any matching pending intent, so at most one watch alarm is
      // pending; stopFiltering builds the same PendingIntent to cancel it.
      final PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT | flags);
      // From API 22 a one-shot exact alarm fires 10000 ms from now, and its bit 4 reschedules the
      // next one. Below API 22 a repeating inexact alarm fires every 10000 ms, starting now.
      if (Build.VERSION_CODES.LOLLIPOP_MR1 <= Build.VERSION.SDK_INT)
      {
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10000L, pendingIntent);
      }
      else
      {
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 10000L, pendingIntent);
      }
    }
  }

  /**
   * Synchronized with startFiltering and reloadSettings so the thread field and settings are not
   * changed at the same time.
   */
  final synchronized void stopFiltering()
  {
    if (this.filterThread != null)
    {
      // The thread is told to stop and then interrupted, so a sleep or wait in it ends early.
      TaskMonitorThread.stopMonitoring(this.filterThread);
      this.filterThread.interrupt();
      this.filterThread = null;
    }
    // startFiltering enters the foreground below Oreo with or without a monitor thread, so it is
    // left here either way.
    this.stopForeground(true);
    final SettingsStore settingsStore = SettingsStore.requireInstance();
    if (settingsStore.isKeyMissing())
    {
      final AlarmManager alarmManager = (AlarmManager)this.getSystemService(ALARM_SERVICE);
      final Intent serviceIntent = new Intent(this, AppFilteringService.class);
      serviceIntent.setFlags(4);
      final int flags = DeviceUtils.isAtLeastS() ? PendingIntent.FLAG_IMMUTABLE : 0;
      final PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT | flags);
      alarmManager.cancel(pendingIntent);
    }
    this.stopPeriodicCheck();
  }

  @Override
  public final int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // A null intent comes when the system restarts this sticky service after killing it; no
    // command runs and START_STICKY keeps it restartable.
    if (intent == null)
    {
      return START_STICKY;
    }
    // the intent flags carry the commands for this service
    final int intentFlags = intent.getFlags();
    if ((intentFlags & 1) == 1)
    {
      this.reloadSettings();
      this.startFiltering();
    }
    if ((intentFlags & 2) == 2)
    {
      this.reloadSettings();
      this.stopFiltering();
    }
    if ((intentFlags & 8) == 8)
    {
      final Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
      settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      try
      {
        this.startActivity(settingsIntent);
      }
      catch (final ActivityNotFoundException e)
      {
        Log.e("NS_AppWatch", "error startActivity:"+e.toString());
      }
    }
    if ((intentFlags & 16) == 16)
    {
      final Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
      settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      try
      {
        this.startActivity(settingsIntent);
      }
      catch (final ActivityNotFoundException e)
      {
        Log.e("NS_AppWatch", "error startActivity:"+e.toString());
      }
      final Intent homekeyIntent = new Intent(Intent.ACTION_MAIN);
      homekeyIntent.addCategory(Intent.CATEGORY_HOME);
      homekeyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      this.startActivity(homekeyIntent);
    }
    if ((intentFlags & 32) == 32)
    {
      final Intent homekeyIntent = new Intent(Intent.ACTION_MAIN);
      homekeyIntent.addCategory(Intent.CATEGORY_HOME);
      homekeyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      this.startActivity(homekeyIntent);
    }

    // Below Lollipop only, the monitor thread is suspended unless on settings, with the call
    // wrapped in the application's begin and end switch calls.
    if ((intentFlags & 64) == 64 && !DeviceUtils.isAtLeastLollipop())
    {
      final FamilySmile application = (FamilySmile)this.getApplicationContext();
      application.beginAccessibilitySwitch();
      if (this.filterThread != null)
      {
        TaskMonitorThread.suspendUnlessSettings(this.filterThread);
      }
      application.endAccessibilitySwitch();
    }

    // Bit 4 reschedules only from API 22, where the alarm is one-shot; below that the repeating
    // alarm needs no renewal.
    if ((intentFlags & 4) == 4 && Build.VERSION_CODES.LOLLIPOP_MR1 <= Build.VERSION.SDK_INT)
    {
      this.scheduleWatchAlarm();
    }
    if ((intentFlags & 128) == 128)
    {
      // Each time bit 128 is set, a new receiver is registered and replaces the previous one.
      if (this.packageChangedReceiver != null)
      {
        // Unregistering first means only one PackageChangedReceiver is registered at a time, and
        // onDestroy unregisters that one.
        this.unregisterReceiver(this.packageChangedReceiver);
      }
      this.packageChangedReceiver = new PackageChangedReceiver(this);
      this.registerReceiver(packageChangedReceiver, packageChangedReceiver.filter);
    }
    if ((intentFlags & 256) == 256)
    {
      this.stopPeriodicCheck();
    }
    if ((intentFlags & 512) == 512)
    {
      this.startPeriodicCheck();
    }

    return START_STICKY;
  }

  static void clearUpdatePending()
  {
    updatePending = false;
  }

  static void clearRefreshPending()
  {
    refreshPending = false;
  }

  /**
   * Reads the mode of the given instance; only 2 and 4 count as active.
   */
  static boolean isFilterActive(final AppFilteringService appFilteringService)
  {
    final int temp = appFilteringService.filterMode;
    return temp == 2 || temp == 4;
  }

  private void loadAppLists()
  {
    final SharedPreferences permissionPref = DeviceUtils.getPreferences(this.getApplicationContext(), "SHARED_PREFS_APPS");
    final Map<String, ?> rawMap = permissionPref.getAll();
    // An empty preference file leaves both sets unchanged instead of clearing them.
    if (rawMap.size() > 0)
    {
      this.allowedApps.clear();
      this.whiteAllowedApps.clear();
      final Iterator<? extends Map.Entry<String, ?>> iterator = rawMap.entrySet().iterator();
      // The loop ends only through the return once the iterator runs out; values other than the
      // two strings are skipped.
      do
      {
        if (!iterator.hasNext())
          return;
        final Map.Entry<String, ?> nextEntry = iterator.next();
        final String value = nextEntry.getValue().toString();
        if (value.equals("allow"))
        {
          this.allowedApps.add(nextEntry.getKey());
        }
        else if (value.equals("white_allow"))
        {
          this.whiteAllowedApps.add(nextEntry.getKey());
        }
      }
      while (true);
    }
  }

  @Override
  public final IBinder onBind(final Intent intent)
  {
    return null;
  }

  final void showForegroundNotice()
  {
    // From Oreo no notification is built here and startForeground is not called.
    if (DeviceUtils.isAtLeastOreo())
    {
      return;
    }
    final int pendingIntentFlags = DeviceUtils.isAtLeastS() ? PendingIntent.FLAG_IMMUTABLE : 0;
    final PendingIntent pendingIntent = PendingIntent.getActivity(
      this,
      0,
      new Intent(this, MainActivity.class),
      pendingIntentFlags
    );
    final Notification notification = new NotificationCompat.Builder(this, "Filtering_Channel")
      .setContentIntent(pendingIntent)
      .setSmallIcon(R.drawable.ic_stat_notify)
      .setTicker(this.getText(R.string.app_name))
      .setContentTitle(this.getText(R.string.app_name))
      .setContentText(this.getText(R.string.tasktray_description))
      .setWhen(System.currentTimeMillis())
      .build();
    // The string resource id serves as a fixed notification id; stopForeground(true) in
    // stopFiltering removes the notification.
    this.startForeground(R.string.tasktray_description, notification);
  }

  @Override
  public final void onCreate()
  {
    super.onCreate();
    this.packageChangedReceiver = null;
    this.filterMode = 2;
    this.allowedApps = new HashSet();
    this.whiteAllowedApps = new HashSet();
    this.screenStateReceiver = null;
    this.scheduler = null;

    final SettingsStore settingsStore = SettingsStore.requireInstance();
    // Without the settings key the service stops before scheduling or registering anything.
    // screenStateReceiver stays null, so onDestroy skips unregistering.
    if (settingsStore.isKeyMissing())
    {
      this.stopSelf();
      return;
    }
    this.scheduleWatchAlarm();

    this.reloadSettings();
    this.startFiltering();

    this.screenStateReceiver = new ScreenStateReceiver(this);
    // From Tiramisu the receivers are registered as not exported. One receiver object takes both
    // filters, so a single unregisterReceiver in onDestroy removes both.
    if (DeviceUtils.isAtLeastTiramisu())
    {
      this.registerReceiver(this.screenStateReceiver, this.screenStateReceiver.screenOnFilter, Context.RECEIVER_NOT_EXPORTED);
      this.registerReceiver(this.screenStateReceiver, this.screenStateReceiver.screenOffFilter, Context.RECEIVER_NOT_EXPORTED);
    }
    else
    {
      this.registerReceiver(this.screenStateReceiver, this.screenStateReceiver.screenOnFilter);
      this.registerReceiver(this.screenStateReceiver, this.screenStateReceiver.screenOffFilter);
    }
  }

  @Override
  public final void onDestroy()
  {
    super.onDestroy();
    // Runs even when onCreate stopped early; the null checks below skip receivers that were never
    // registered.
    this.stopFiltering();
    if (this.screenStateReceiver != null)
    {
      this.unregisterReceiver(this.screenStateReceiver);
    }
    if (this.packageChangedReceiver != null)
    {
      this.unregisterReceiver(this.packageChangedReceiver);
    }
  }

  public static void requestUpdate()
  {
    updatePending = true;
  }
  
  public static void requestRefresh()
  {
    refreshPending = true;
  }

  /**
   * Runs before every start or stop command so the mode and allow lists match the current
   * preferences.
   */
  private synchronized void reloadSettings()
  {
    this.filterMode = ((FamilySmile)this.getApplicationContext()).getLicenseState();
    this.loadAppLists();
  }

  final synchronized void startFiltering()
  {
    final SettingsStore settingsStore = SettingsStore.requireInstance();
    // Below Lollipop, a call while a thread already runs starts nothing new. From Lollipop no
    // thread is kept, so each call repeats the notice, which returns at once from Oreo.
    if (this.filterThread == null && !settingsStore.isKeyMissing())
    {
      if (!DeviceUtils.isAtLeastLollipop())
      {
        this.filterThread = new TaskMonitorThread(this);
        this.filterThread.start();
      }
      this.showForegroundNotice();
    }
    this.startPeriodicCheck();
  }

  private void stopPeriodicCheck()
  {
    // Below Lollipop no scheduler is created, so there is nothing to shut down or cancel.
    if (!DeviceUtils.isAtLeastLollipop())
    {
      return;
    }
    if (this.scheduler != null)
    {
      // After shutdown no more periodic runs start; a run already in progress can finish.
      this.scheduler.shutdown();
      this.scheduler = null;
    }
    final NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Cancels any notification posted under this tag with id 1.
    notificationManager.cancel("ACCESSIBILITY_NOTIFICATION_TAG", 1);
  }

  private void startPeriodicCheck()
  {
    if (!DeviceUtils.isAtLeastLollipop())
    {
      return;
    }
    // The null check keeps a single scheduler, so repeated start commands do not add tasks. The
    // first run is immediate, then every 15000 ms.
    if (this.scheduler == null)
    {
      this.scheduler = Executors.newSingleThreadScheduledExecutor();
      this.scheduler.scheduleAtFixedRate(new AccessibilityNotificationTask(this), 0, 15000, TimeUnit.MILLISECONDS);
    }
  }

}
