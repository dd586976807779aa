/*
 * Posts, updates and removes the system notifications for downloads, keyed by each download's id
 * cast to int. While a download runs, showProgressNotification posts an ongoing progress entry on
 * each call and records its id. When the download finishes, showResultNotification posts under
 * that same id, so the result replaces the progress entry, and then drops the id from the record.
 * cancelAllNotifications uses that record to clear the progress entries still tracked. Both show
 * methods return without posting when notification permission is missing, and the record is
 * guarded by the instance's own lock.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;

import com.lanretix.familysmile.mvno.MainActivity;
import com.lanretix.familysmile.mvno.R;

import java.util.HashSet;
import java.util.Iterator;

import util.DeviceUtils;

public final class DownloadNotifier {

    /**
     * Lazily created process-wide instance, so every caller shares one id record.
     */
    private static DownloadNotifier instance;

    private final Context context;
    private final NotificationManager notificationManager;

    /**
     * Integer ids of progress notifications posted and not yet replaced by a result; every add,
     * remove and iteration happens inside synchronized (this).
     */
    private final HashSet activeNotificationIds = new HashSet();

    /**
     * Get an instance of this class.
     *
     * @param context the context to use.
     */
    public static DownloadNotifier getInstance(Context context) {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (DownloadNotifier.class) {
                if (instance == null) {
                    // The first caller's context is kept for the life of the process, and contexts
                    // passed in later calls are ignored. The callers pass the application context.
                    instance = new DownloadNotifier(context);
                }
            }
        }

        return instance;
    }

    private DownloadNotifier(Context context) {
        this.context = context;
        // Used for progress posts and cancels; result notifications go through
        // NotificationManagerCompat instead, with the same ids.
        notificationManager = (NotificationManager) context.
                getSystemService(
                        Context.NOTIFICATION_SERVICE);
    }

    // show completion notification after download finished
    final void showResultNotification(
            DownloadItem downloadItem) {
        Intent intent = null;

        // Return if the app isn't allowed to post notifications.
        if (!DeviceUtils.hasNotificationPermission(context)) {
            return;
        }
        // When isCompleted() is false, nothing is posted and the id stays in the record.
        if (downloadItem.isCompleted()) {
            String tickerText;
            switch (downloadItem.state) {
                // Only this branch opens the file itself; the other outcomes send the user to the
                // downloads screen.
                case 512: // completed
                    tickerText = context.getString(R.string.downloads_notify_succeeded);
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Uri uri;
                    if (DeviceUtils.isAtLeastQ()) {
                        uri = Uri.parse(downloadItem.contentUri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else if (!DeviceUtils.isAtLeastNougat()) {
                        uri = Uri.fromFile(downloadItem.getFile());
                    } else {
                        uri = FileProvider.getUriForFile(context, "com.lanretix.familysmile.mvno.fileprovider",
                                downloadItem.getFile());
                        // Without the read grant, the viewing app could not open the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // A null mimeType leaves the type unset, so the viewer is chosen from the URI
                    // alone.
                    intent.setDataAndType(uri, downloadItem.mimeType);
                    break;
                case 528: // blocked
                    tickerText = context.getString(R.string.downloads_notify_blocked);
                    if (DeviceUtils.isAtLeastQ()) {
                        // From Q the click goes to MainActivity, which recognises this action; the
                        // flag set below is used only for the older screen.
                        intent = new Intent(context, MainActivity.class);
                        intent.setAction("com.lanretix.familysmile.mvno.MainActivity.ACTION_VIEW_DOWNLOAD");
                    } else {
                        intent = new Intent(context, DownloadsActivityV11.class);
                        // NEW_TASK is needed because the context starting the activity is not
                        // itself an activity. SINGLE_TOP with CLEAR_TOP reuses an existing
                        // downloads screen instead of stacking a new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    break;
                case 549: // authentication failed
                    tickerText = context.getString(R.string.downloads_notify_authenticate_failed);
                    if (DeviceUtils.isAtLeastQ()) {
                        intent = new Intent(context, MainActivity.class);
                        intent.setAction("com.lanretix.familysmile.mvno.MainActivity.ACTION_VIEW_DOWNLOAD");
                    } else {
                        intent = new Intent(context, DownloadsActivityV11.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    break;
                default:
                    // Any completed state other than 512, 528 and 549 is reported with the generic
                    // failure text.
                    tickerText = context.getString(R.string.downloads_notify_failed);
                    if (DeviceUtils.isAtLeastQ()) {
                        intent = new Intent(context, MainActivity.class);
                        intent.setAction("com.lanretix.familysmile.mvno.MainActivity.ACTION_VIEW_DOWNLOAD");
                    } else {
                        intent = new Intent(context, DownloadsActivityV11.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    break;
            }

            // From Android S a PendingIntent must declare its mutability, and creating one without
            // it fails.
            int pendingFlags = DeviceUtils.isAtLeastS() ? PendingIntent.FLAG_IMMUTABLE : 0;
            // The download id is used as the request code, so each download gets its own
            // PendingIntent rather than sharing one that differs only in extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, (int) downloadItem.id, intent, pendingFlags);

            // Channels exist only from Oreo. Registering an id that already exists does not change
            // the channel's importance, so calling this on every post is harmless.
            if (DeviceUtils.isAtLeastOreo()) {
                String title = tickerText;
                NotificationChannel channel = new NotificationChannel("Download_Channel",
                        title, NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                NotificationManager nm = context.getSystemService(NotificationManager.class);
                nm.createNotificationChannel(channel);
            }

            // Auto-cancel removes the result entry when the user taps it.
            NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(
                            context, "Download_Channel")
                    .setTicker(tickerText)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(downloadItem.fileName)
                    .setContentText(tickerText)
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // Same id as the progress notification, so this post replaces the ongoing entry in
            // place.
            notificationManagerCompat.notify((int) downloadItem.id, notificationCompatBuilder.build());
            
            synchronized (this) {
                // Drops the id so cancelAllNotifications will not clear the finished result.
                activeNotificationIds.remove((int) downloadItem.id);
            }
        }
    }

    // show progress notification while download is running
    final void showProgressNotification(
            DownloadItem downloadItem) {
        // Return if the app isn't allowed to post notifications.
        if (!DeviceUtils.hasNotificationPermission(context)) {
            return;
        }

        // 1024: download canceled
        if (!downloadItem.isCompleted()
                && 1024 != downloadItem.state) {
            // Calculate the progress bar
            int percentProgress;
            // Progress is computed in long arithmetic and clamped to 0–100; for example, 750 of
            // 3000 bytes gives 75000 / 3000 = 25. An unknown size (0 or less) shows 100 with an
            // indeterminate bar, because each progress call below passes 0 >= totalSize.
            if (0 < downloadItem.totalSize) {
                percentProgress = (int) Math.max(0L, Math.min(100L,
                        downloadItem.downloadedBytes * 100L / downloadItem.totalSize));
            } else {
                percentProgress = 100;
            }

            // Intent fired by the notification and its cancel button
            Intent intent;
            // From Q the tap or cancel button goes to MainActivity with a cancel action and the
            // file name; earlier versions open the downloads screen.
            if (DeviceUtils.isAtLeastQ()) {
                intent = new Intent(context, MainActivity.class);
                intent.setAction("com.lanretix.familysmile.mvno.MainActivity.ACTION_CANCEL_DOWNLOAD");
                intent.putExtra("title", downloadItem.fileName);
            } else {
                intent = new Intent(context, DownloadsActivityV11.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int id = (int) downloadItem.id;
            // Tells the receiving activity which download the click refers to.
            intent.putExtra("item_id", id);
            int pendingFlgs = DeviceUtils.isAtLeastS() ? PendingIntent.FLAG_IMMUTABLE : 0;
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, id, intent, pendingFlgs);

            Notification notification;
            // Oreo and later build through NotificationCompat on the download channel; older
            // versions use the framework builder, which has no channel.
            if (DeviceUtils.isAtLeastOreo()) {
                String title = context.getString(R.string.downloads_running);
                NotificationChannel channel = new NotificationChannel("Download_Channel",
                        title, NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                NotificationManager nm = context.getSystemService(NotificationManager.class);
                nm.createNotificationChannel(channel);

                // Ongoing keeps the user from swiping away a running download.
                NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context, "Download_Channel")
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setOngoing(true)
                                    .setAutoCancel(true);

                // From S, custom layouts sit inside the system decoration, and both the collapsed
                // and expanded views carry the cancel button. Q and R get only the collapsed
                // custom view. Oreo to P fall back to the standard template with a tappable
                // content intent.
                if (DeviceUtils.isAtLeastS()) {
                    notificationCompatBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                    RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
                    contentView.setTextViewText(R.id.text_title,
                            downloadItem.fileName);
                    contentView.setTextViewText(R.id.text_host,
                            Uri.parse(downloadItem.url).getHost());
                    contentView.setTextViewText(R.id.text_progress,
                            percentProgress + "%");
                    contentView.setProgressBar(R.id.progress, 100,
                            percentProgress, 0 >= downloadItem.totalSize);
                    // In the custom layouts the cancel button is what fires the PendingIntent; no
                    // content intent is set in these branches.
                    contentView.setOnClickPendingIntent(R.id.download_notification_button_cancel, pendingIntent);
                    notificationCompatBuilder.setCustomContentView(contentView);


                    RemoteViews contentViewBig = new RemoteViews(context.getPackageName(), R.layout.download_notification_big);
                    contentViewBig.setTextViewText(R.id.text_title,
                            downloadItem.fileName);
                    contentViewBig.setTextViewText(R.id.text_host,
                            Uri.parse(downloadItem.url).getHost());
                    contentViewBig.setTextViewText(R.id.text_progress,
                            percentProgress + "%");
                    contentViewBig.setProgressBar(R.id.progress, 100,
                            percentProgress, 0 >= downloadItem.totalSize);
                    contentViewBig.setOnClickPendingIntent(R.id.download_notification_button_cancel, pendingIntent);

                    notificationCompatBuilder
                            .setContentTitle(downloadItem.fileName);
                    notificationCompatBuilder.setCustomBigContentView(contentViewBig);
                } else if (DeviceUtils.isAtLeastQ()) {
                    RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
                    contentView.setTextViewText(R.id.text_title,
                            downloadItem.fileName);
                    contentView.setTextViewText(R.id.text_host,
                            Uri.parse(downloadItem.url).getHost());
                    contentView.setTextViewText(R.id.text_progress,
                            percentProgress + "%");
                    contentView.setProgressBar(R.id.progress, 100,
                            percentProgress, 0 >= downloadItem.totalSize);
                    contentView.setOnClickPendingIntent(R.id.download_notification_button_cancel, pendingIntent);
                    notificationCompatBuilder.setCustomContentView(contentView);
                } else {
                    notificationCompatBuilder
                            .setWhen(0)
                            .setContentTitle(downloadItem.fileName)
                            .setContentInfo(percentProgress + "%")
                            .setContentText(
                                    Uri.parse(downloadItem.url).getHost())
                            .setProgress(100, percentProgress,
                                    0 >= downloadItem.totalSize);
                    notificationCompatBuilder.setContentIntent(pendingIntent);
                }

                notification = notificationCompatBuilder.build();
            } else {
                Notification.Builder notificationBuilder = new Notification.Builder(context)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .setWhen(0)
                        .setContentTitle(downloadItem.fileName)
                        .setContentInfo(percentProgress + "%")
                        .setContentText(Uri.parse(downloadItem.url).getHost())
                        .setProgress(100, percentProgress, 0 >= downloadItem.totalSize)
                        .setContentIntent(pendingIntent);
                // Builds the notification through the older API call available on these versions.
                notification = notificationBuilder.getNotification();
            }

            // Each refresh reuses the download's id, replacing the previous progress entry instead
            // of adding one.
            notificationManager.notify(id, notification);

            synchronized (this) {
                // Recorded only after a successful post path; canceled or completed items never
                // reach here.
                activeNotificationIds.add(id);
            }
        }
    }

    /**
     * Remove the notification with the specific id.
     *
     * @param id the id of the notification.
     */
    public final void cancelNotification(int id) {
        // Cancels whatever notification currently holds the id, progress or result.
        notificationManager.cancel(id);
    }

    /**
     * Remove the given download's notification.
     *
     * @param downloadItem the download whose notification has to be removed.
     */
    final void cancelDownloadNotification(DownloadItem downloadItem) {
        // Applies the same int cast used when posting, so the ids match.
        cancelNotification((int) downloadItem.id);
    }

    /**
     * Remove all progress notifications shown so far.
     */
    final void cancelAllNotifications() {
        // Holding the lock keeps add and remove from changing the set during iteration. Ids are
        // cancelled but stay in the set.
        synchronized (this) {
            Iterator iter = activeNotificationIds.iterator();
            while (iter.hasNext()) {
                cancelNotification((Integer) iter.next());
            }
        }
    }
}
