/*
 * A one-shot thread created for each progress update, so the database write and the notification
 * refresh run off the caller's thread. Both singletons are reached through the service's
 * application context.
 */
package com.lanretix.familysmile.mvno.downloads;

// This thread stores the download's state and refreshes its progress notification.
final class DownloadProgressThread extends Thread {
    private DownloadItem download;
    final DownloadsServiceV11 service;

    public DownloadProgressThread(DownloadsServiceV11 service, DownloadItem downloadItem) {
        this.download = downloadItem;
        this.service = service;
    }

    @Override
    public final void run() {
        // The state update is queued first and the notification is refreshed afterwards, both from
        // the same item.
        DownloadDao.getInstance(service.getApplicationContext()).queueStateUpdate(download);
        // For completed or cancelled items this does nothing, so only the state update takes
        // effect.
        DownloadNotifier.getInstance(
                service.getApplicationContext()).showProgressNotification(download);
    }

}
