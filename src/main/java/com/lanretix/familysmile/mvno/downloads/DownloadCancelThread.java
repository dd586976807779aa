package com.lanretix.familysmile.mvno.downloads;

/**
 * Deletes the file of every pending download and then empties the pending list, so a later resume
 * finds nothing to restart.
 */
final class DownloadCancelThread extends Thread {
    final DownloadsServiceV11 service;

    DownloadCancelThread(DownloadsServiceV11 service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // Remove the file associated with the pending download items.
        for (DownloadItem downloadItem : service.pendingItems) {
            DownloadsServiceV11.deleteDownloadedFile(service, downloadItem);
        }
        // Clear the list of pending download items as we have deleted all the files.
        service.pendingItems.clear();
    }
}
