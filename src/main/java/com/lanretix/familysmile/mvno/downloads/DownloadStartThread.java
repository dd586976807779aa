package com.lanretix.familysmile.mvno.downloads;

import android.util.Log;

// Inserts a download item into the database; running this thread registers its download task
// as active and then starts it.
final class DownloadStartThread extends Thread {
    private DownloadTask worker;
    final DownloadsServiceV11 service;

    public DownloadStartThread(DownloadsServiceV11 service, DownloadItem downloadItem) {
        this.service = service;

        // The insert runs in the constructor, on the creating thread, not in run(). A negative id
        // means the insert failed, and no task starts.
        long insertID = DownloadDao.getInstance(service.getApplicationContext()).insertDownload(downloadItem);
        if (0 > insertID) {
            Log.w("NS_FamilySmile", new StringBuilder("Unable to start download: ").append(downloadItem.url).toString());
            this.worker = null;
            return;
        }

        downloadItem.id = insertID;
        this.worker = new DownloadTask(service.getApplicationContext(), service, downloadItem);
    }

    @Override
    public final void run() {
        if (this.worker != null) {
            // Register the download task as active before it starts, so it cannot end unregistered.
            synchronized (service) {
                service.activeTasks.add(this.worker);
            }
            this.worker.start();
        }
    }
}
