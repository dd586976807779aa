package com.lanretix.familysmile.mvno.downloads;

/**
 * Thread resuming pending downloads.
 */
final class DownloadResumeThread extends Thread {

    // The receiver that starts this thread once the network is connected.
    final NetworkChangeReceiver receiver;

    DownloadResumeThread(NetworkChangeReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        // The service lock is held for the whole move, so task threads cannot add to pendingItems
        // between the loop and the clear.
        synchronized (receiver.service) {
            // Add the download task of the pending download items to the group of active
            // download tasks
            for (DownloadItem download : receiver.service.pendingItems) {
                DownloadTask task = receiver.service.startDownloadTask(
                        download, true);
                // A null task means the item was not restarted, but the clear below still drops it
                // from pending.
                if (task != null) {
                    receiver.service.activeTasks.add(task);
                }
            }
            // Clear pending download items queue as they have been enqueued to be resumed.
            receiver.service.pendingItems.clear();
        }
    }
}
