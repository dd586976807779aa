package com.lanretix.familysmile.mvno.downloads;

import android.content.DialogInterface;

final class CancelAllClickListener
    implements DialogInterface.OnClickListener
{

    CancelAllClickListener(DownloadsBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // All notifications are cleared first, then running tasks are cancelled and the files of
        // pending items deleted.
        DownloadNotifier.getInstance(activity.getApplicationContext()).cancelAllNotifications();
        activity.service.cancelAllDownloads();
    }

    final DownloadsBaseActivity activity;
}
