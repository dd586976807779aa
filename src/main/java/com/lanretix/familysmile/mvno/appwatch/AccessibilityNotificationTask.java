/*
 * Posts a reminder notification from a TimerTask run. It does so only when the app may post
 * notifications, the accessibility service is reported disabled, a settings key is stored and this
 * app's device admin is active; if any check fails, the run ends with nothing shown. Tapping the
 * notification opens AccessibilityGuideActivity. The channel is created before the builder names
 * its id. Every run posts under the same tag and id, so a repeated run replaces the earlier
 * notification instead of adding another.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lanretix.familysmile.mvno.SettingsStore;
import com.lanretix.familysmile.mvno.FSDeviceAdminReceiver;
import com.lanretix.familysmile.mvno.R;

import util.DeviceUtils;

import java.util.TimerTask;

final class AccessibilityNotificationTask extends TimerTask {
    /**
     * The running service, used as the context for resources, system services and the package
     * name.
     */
    final AppFilteringService service;

    AccessibilityNotificationTask(final AppFilteringService service) {
        super();
        this.service = service;
    }

    @Override
    @SuppressLint({"NewApi"})
    public final void run() {
        if (!DeviceUtils.hasNotificationPermission(this.service.getApplicationContext())) {
            return;
        }
        // Goes on only when accessibility is reported disabled and a key is stored; if either
        // condition fails, the run ends here.
        if (!DeviceUtils.isAccessibilityServiceDisabled(this.service.getApplicationContext(), this.service.getPackageName()) || SettingsStore.requireInstance().isKeyMissing()) {
            return;
        }
        final int notification_FLAG = AppFilteringService.NOTIFICATION_FLAG;
        if (!((DevicePolicyManager) this.service.getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(new ComponentName(this.service, FSDeviceAdminReceiver.class))) {
            return;
        }
        final Intent intent = new Intent(this.service.getApplicationContext(), AccessibilityGuideActivity.class);
        // From Android S a PendingIntent must declare its mutability.
        final int pendingIntentFlags = DeviceUtils.isAtLeastS() ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Request code 0 with the same target intent means later runs get back a matching
        // PendingIntent rather than a separate one.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this.service.getApplicationContext(), 0, intent, pendingIntentFlags);
        if (DeviceUtils.isAtLeastOreo()) {
            // Channels exist only from Oreo. Creating a channel whose id already exists does not
            // add a second one, so repeating this on every run adds nothing new.
            final NotificationChannel notificationChannel = new NotificationChannel("Accessibility_Channel", this.service.getString(R.string.accessibility_notification), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.service.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.service.getApplicationContext(), "Accessibility_Channel");
        builder.setContentIntent(pendingIntent);
        builder.setTicker(this.service.getText(R.string.app_name));
        builder.setContentTitle(this.service.getText(R.string.app_name));
        builder.setContentText(this.service.getText(R.string.accessibility_notification));
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        final NotificationManager notificationManager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify("ACCESSIBILITY_NOTIFICATION_TAG", 1, builder.build());
    }

}
