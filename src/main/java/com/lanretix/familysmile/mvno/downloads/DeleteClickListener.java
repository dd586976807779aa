package com.lanretix.familysmile.mvno.downloads;

import android.content.DialogInterface;

final class DeleteClickListener
    implements DialogInterface.OnClickListener
{

    final DownloadsBaseActivity activity;
    final DownloadNotifier manager;
    final DownloadItem item;

    DeleteClickListener(DownloadsBaseActivity downloadsactivityv11, DownloadNotifier downloadnotifier, DownloadItem downloaditem)
    {
        activity = downloadsactivityv11;
        manager = downloadnotifier;
        item = downloaditem;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        manager.cancelDownloadNotification(item);
        // Runs only after the confirmation; deleteItem does nothing while the item still has a
        // running task.
        activity.service.deleteItem(item);
    }
}
