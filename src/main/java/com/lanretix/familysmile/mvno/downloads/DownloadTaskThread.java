package com.lanretix.familysmile.mvno.downloads;

import android.media.MediaScannerConnection;

import util.DeviceUtils;

// Handles the outcome of a finished download task: stores the download's state,
// keeps the pending and active lists up to date and shows the result notification.
final class DownloadTaskThread extends Thread {
    final DownloadsServiceV11 service;

    // The task that ran the download.
    private DownloadTask worker;

    // The download handled by this thread.
    DownloadItem download;

    public DownloadTaskThread(DownloadsServiceV11 service,
                              DownloadTask worker) {
        this.worker = worker;
        this.service = service;
    }

    /**
     * The order matters. The task must be removed from activeTasks before the stop check, or the
     * service never sees an empty task list and keeps running.
     */
    @Override
    public final void run() {
        download = worker.getInfo();

        switch (download.state) {
            // Incomplete downloads go to pendingItems. This keeps the service alive, and
            // DownloadResumeThread restarts them once the network connects.
            case 257:
            case 259:
                // Download is incomplete, capture its state and add to the corresponding pending item list.
                DownloadDao.getInstance(service.getApplicationContext())
                        .queueStateUpdate(download);
                synchronized (service) {
                    service.pendingItems.add(download);
                }
                break;

            case 512:
                // Download completed.
                if (DeviceUtils.isAtLeastQ()) {
                    DownloadDao.getInstance(service.getApplicationContext())
                            .deleteDownload(download);
                    break;
                }
                String[] path = new String[]{download.getFile().getAbsolutePath()};
                String mimetype = download.mimeType;
                // A null MIME type lets the scanner work out the type itself.
                String[] mimetypes = mimetype == null ? null : new String[]{mimetype};
                MediaScannerConnection.scanFile(service.getApplicationContext(), path,
                        mimetypes, new MediaScanCompletionListener(DownloadTaskThread.this));
                DownloadDao.getInstance(service.getApplicationContext())
                        .queueStateUpdate(download);
                break;

            case 528:
            case 544:
            case 545:
            case 546:
            case 547:
            case 548:
            case 549:
                // Download failed, drop the file on Q and later and update the state in the database.
                if (DeviceUtils.isAtLeastQ()) {
                    DownloadsServiceV11.deleteDownloadedFile(service, download);
                }
                DownloadDao.getInstance(service.getApplicationContext())
                        .queueStateUpdate(download);
                break;

            // Cancelled downloads lose their file, and their database state is not updated here.
            case 1024:
                // Delete the downloaded file for the cancelled download.
                DownloadsServiceV11.deleteDownloadedFile(service, download);
                break;

            default:
                DownloadDao.getInstance(service.getApplicationContext())
                        .queueStateUpdate(download);
                break;
        }

        // This task is now done. Stop handling it.
        synchronized (service) {
            service.activeTasks.remove(worker);
        }

        // Update the notification for the finished downloads.
        DownloadNotifier.getInstance(
                service.getApplicationContext())
                .showResultNotification(download);

        // The service stops only when no task is running and nothing is waiting for the network.
        synchronized (service) {
            // Stop the service if there is no active task nor pending downloads.
            if (service.activeTasks.isEmpty() && service.pendingItems.isEmpty()) {
                service.stopSelf();
            }
        }
    }
}
