/*
 * Connects the activity to the bound service: on connect it takes the service from the
 * DownloadBinder and stores it in the activity's service field, and on disconnect it sets that
 * field to null, which onPrepareOptionsMenu checks.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnectionListener
    implements ServiceConnection
{

    final DownloadsBaseActivity activity;

    ServiceConnectionListener(DownloadsBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.service = ((DownloadBinder)ibinder).service;
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.service = null;
    }
}
