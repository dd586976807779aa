/*
 * Reacts only to broadcasts that the background data restriction changed, and does nothing at all
 * without notification permission. When Data Saver turns on, it posts a low-importance
 * notification that opens DataSaverGuideActivity. When Data Saver turns off, it cancels that
 * notification.
 */
package com.lanretix.familysmile.mvno;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.lanretix.familysmile.mvno.appwatch.DataSaverGuideActivity;

import util.DeviceUtils;

/**
 * Broadcast receiver class that handles data saver encounters
 *
 */

final class DataSaverReceiver extends BroadcastReceiver {
    private static final String NOTIFY_CHANNEL_ID = "DataSaver_Channel";
    /**
     * The tag and id pair identifies the notification, so the cancel call removes exactly what
     * notify posted.
     */
    private static final String NOTIFY_TAG = "DATA_SAVER_NOTIFICATION_TAG";
    private static final int NOTIFY_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED.equals(intent.getAction())) {
            // This early return also skips the cancel branch, so a notification already posted
            // stays visible if permission is lost before Data Saver is turned off.
            if (!DeviceUtils.hasNotificationPermission(context)) return;

            // データセーバー有効・無効で分岐
            if (DeviceUtils.isBackgroundDataRestricted(context)) {
                final Intent notifyIntent = new Intent(context, DataSaverGuideActivity.class);
                // FLAG_IMMUTABLE is used only from Android 12 (S) on, otherwise no
                // flags.
                final PendingIntent notifyPendingIntent =
                        PendingIntent.getActivity(context, 0, notifyIntent,
                                DeviceUtils.isAtLeastS() ? PendingIntent.FLAG_IMMUTABLE : 0);

                // Notification channels exist only from Oreo on. The channel is created on every
                // restriction broadcast; for an existing id this does not create a second channel.
                // Low importance with badge, lights and vibration off keeps the notice silent.
                if (DeviceUtils.isAtLeastOreo()) {
                    final NotificationChannel notificationChannel =
                            new NotificationChannel(NOTIFY_CHANNEL_ID, context.getString(R.string.data_saver_notify_message),
                                    NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.setShowBadge(false);
                    notificationChannel.enableLights(false);
                    notificationChannel.enableVibration(false);
                    NotificationManager mgr = context.getSystemService(NotificationManager.class);
                    mgr.createNotificationChannel(notificationChannel);
                }

                // The channel id is ignored on earlier releases. With auto-cancel, tapping the
                // notification both opens the guide and dismisses it.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFY_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.data_saver_notify_message))
                        .setAutoCancel(true)
                        .setContentIntent(notifyPendingIntent);
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                notificationManagerCompat.notify(NOTIFY_TAG, NOTIFY_ID, notificationBuilder.build());
            }
            else {
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                notificationManagerCompat.cancel(NOTIFY_TAG, NOTIFY_ID);
            }
        }
    }
}
