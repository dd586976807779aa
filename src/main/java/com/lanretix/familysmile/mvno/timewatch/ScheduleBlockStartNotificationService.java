/*
 * A short-lived started service. Each start shows at most one toast, asks the application to
 * refresh the schedule, and then stops itself by start id.
 */
package com.lanretix.familysmile.mvno.timewatch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.lanretix.familysmile.mvno.FamilySmile;

import util.DeviceUtils;

/**
 * Started by the alarm that ScheduleBlockManager.scheduleBlockNotify sets five minutes before a
 * block starts. It shows the notice in "message" and arms the alarm for the next notice.
 */
public class ScheduleBlockStartNotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, or any other action skips the toast but still
        // stops the service.
        if (intent != null && "ACTION_NOTIFY_SCHEDULE_BLOCK".equals(intent.getAction())) {
            String message = intent.getStringExtra("message");
            // Same toast styles as the notice shown after unlock (BlockNoticeRunnable).
            Toast toast = DeviceUtils.isAtLeastS() ? Toast.makeText(this, message, Toast.LENGTH_LONG) : DeviceUtils.isAtLeastR() ? DeviceUtils.makeHtmlToast(this, message) : DeviceUtils.makeIconToast(this, message);
            toast.show();
            ((FamilySmile) getApplicationContext()).refreshSchedule();
        }
        // stopSelf(startId) stops the service only if no later start has arrived, so overlapping
        // alarms are each handled.
        stopSelf(startId);
        // If the process is killed, the service is not recreated until something starts it again.
        return START_NOT_STICKY;
    }
}
