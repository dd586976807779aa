/*
 * Opens a download on tap only when the service no longer tracks it as running or waiting and its
 * state equals 512 exactly; the notification is cancelled first, and any other tap does nothing.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener
    implements AdapterView.OnItemClickListener
{

    final DownloadsBaseActivity activity;

    ItemClickListener(DownloadsBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        DownloadItem downloaditem = (DownloadItem)activity.adapter.getItem(i);
        if (downloaditem != null && !activity.service.isDownloading(downloaditem) && 512 == downloaditem.state)
        {
            DownloadNotifier.getInstance(activity.getApplicationContext()).cancelDownloadNotification(downloaditem);
            activity.openDownloadedFile(downloaditem);
        }
    }
}
