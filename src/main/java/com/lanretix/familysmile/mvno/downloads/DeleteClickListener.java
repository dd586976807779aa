/*
 * Handles the OK button of the delete confirmation: cancels the item's notification, then asks the
 * bound service to delete it, which the service refuses while the item is an active task.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.content.DialogInterface;

final class DeleteClickListener
    implements DialogInterface.OnClickListener
{

    final DownloadsBaseActivity activity;
    final DownloadNotifier notifier;
    final DownloadItem item;

    DeleteClickListener(DownloadsBaseActivity activity, DownloadNotifier notifier, DownloadItem item)
    {
        this.activity = activity;
        this.notifier = notifier;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        notifier.cancelDownloadNotification(item);
        activity.service.deleteItem(item);
    }
}
