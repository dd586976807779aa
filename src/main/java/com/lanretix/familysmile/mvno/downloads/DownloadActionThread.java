/*
 * A one-shot worker that runs a single download operation off the caller's thread. The operation
 * is picked by the action code, which is fixed at construction. The service supplies the
 * application context that both database and notifier singletons are looked up with.
 */
package com.lanretix.familysmile.mvno.downloads;

// Action 0 stores the download's name and refreshes its progress notification,
// any other action deletes the downloaded file.
final class DownloadActionThread extends Thread {
    final DownloadsServiceV11 service;
    public final int action;
    private DownloadItem download;

    public DownloadActionThread(DownloadsServiceV11 service, DownloadItem download, int action) {
        this.action = action;
        this.service = service;
        this.download = download;
    }

    @Override
    public final void run() {
        // Only 0 is matched; every other value, negative ones included, falls through to deleting
        // the file.
        switch(this.action) {
            case 0:
                DownloadDao.getInstance(service.getApplicationContext()).queueNameUpdate(download);
                DownloadNotifier.getInstance(service.getApplicationContext()).showProgressNotification(download);
                break;
            default:
                DownloadsServiceV11.deleteDownloadedFile(service, download);
                break;
        }
    }
}
