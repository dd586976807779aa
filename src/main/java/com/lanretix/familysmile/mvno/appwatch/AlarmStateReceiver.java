/*
 * Reacts to changes in exact-alarm permission. It acts only when the settings key is present and
 * exact alarms are now allowed. It then clears the alarm-state notification and restarts work
 * based on application.getServerTime(). A non-positive value calls startBilling and asks for the
 * watch alarm to be rescheduled. A positive value calls startReset, starts filtering with
 * accessibility handling and restarts the block schedule. On Tiramisu and later,
 * AppFilteringService is started with command bits in the intent flags. Earlier versions start
 * AnshinFilterForegroundService as a foreground service with the command passed as extras.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.lanretix.familysmile.mvno.AnshinFilterForegroundService;
import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.ServiceLauncher;
import com.lanretix.familysmile.mvno.SettingsStore;

import util.DeviceUtils;

public class AlarmStateReceiver extends BroadcastReceiver
{

  @Override
  public final void onReceive(final Context context, final Intent intent)
  {
    final String action = intent.getAction();
    if (AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(action))
    {
      // Without the settings key nothing is restarted, the same as AppFilteringService, which
      // stops itself in that case.
      if (!SettingsStore.requireInstance().isKeyMissing())
      {
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager.canScheduleExactAlarms())
        {
          final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
          // A notification is cancelled only when both tag and id match, so these must stay the
          // same as the ones used to post it.
          notificationManager.cancel("ALARM_STATE_NOTIFICATION_TAG", R.string.alarm_set_notify_message);

          final FamilySmile application = (FamilySmile)context.getApplicationContext();
          final long remainingTime = application.getServerTime();
          final ServiceLauncher serviceLauncher = ServiceLauncher.getInstance();
          if (remainingTime <= 0L)
          {
            serviceLauncher.startBilling();
            if (DeviceUtils.isAtLeastTiramisu())
            {
              // Any failure to start the service is swallowed, so the receiver does not crash and
              // the reschedule is skipped.
              try
              {
                final Intent rescheduleIntent = new Intent(context, AppFilteringService.class);
                // reschedule the watch alarm
                rescheduleIntent.setFlags(4);
                context.startService(rescheduleIntent);
              }
              catch (final Throwable ignored)
              {
              }
            }
            else
            {
              final Intent rescheduleIntent = new Intent(context, AnshinFilterForegroundService.class);
              rescheduleIntent.addFlags(2);
              // The "appFlags" value 4 is the same reschedule bit that the Tiramisu branch sets
              // directly on the intent.
              rescheduleIntent.putExtra("appFlags", 4);
              context.startForegroundService(rescheduleIntent);
            }
          }
          else
          {
            serviceLauncher.startReset();
            if (DeviceUtils.isAtLeastTiramisu())
            {
              try
              {
                final Intent startServiceIntent = new Intent(context, AppFilteringService.class);
                // start filtering and the accessibility handling
                startServiceIntent.setFlags(1);
                // Bits 1 and 64 make AppFilteringService reload settings and start filtering, then
                // run its accessibility-switch branch.
                startServiceIntent.addFlags(64);
                context.startService(startServiceIntent);
                if (DeviceUtils.isAtLeastLollipop())
                {
                  final Intent accessibilityIntent = new Intent(context, FSAccessibilityService.class);
                  accessibilityIntent.setFlags(1);
                  context.startService(accessibilityIntent);
                }
              }
              catch (final Throwable ignored)
              {
              }
            }
            else
            {
              final Intent startServiceIntent = new Intent(context, AnshinFilterForegroundService.class);
              startServiceIntent.addFlags(2);
              // 65 is 1 | 64, the same start-filtering and accessibility bits used in the Tiramisu
              // branch.
              startServiceIntent.putExtra("appFlags", 65);
              startServiceIntent.addFlags(4);
              startServiceIntent.putExtra("accessibilityFlag", 1);
              context.startForegroundService(startServiceIntent);
            }
            // The block schedule restarts on both API paths, after the services have been asked to
            // start.
            application.restartBlockSchedule();
          }
        }
      }
    }
  }

}
