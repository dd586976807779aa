/*
 * Listens for connectivity broadcasts for a download service. On each broadcast that reports a
 * connected network, it starts a thread that resumes the service's pending downloads. The filter
 * built here is what the receiver is registered with.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives the network status change.
 */
final class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Matches only the connectivity-change action, which is added in the constructor.
     */
    IntentFilter filter;

    // The service whose pending downloads are resumed.
    final DownloadsServiceV11 service;

    /**
     * Broadcast receiver to check the network state change.
     */
    NetworkChangeReceiver(DownloadsServiceV11 service) {
        this.service = service;

        filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // The network the broadcast describes.
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            boolean connected = info.isConnected();
            if (connected) {
                // Resuming locks the service and starts tasks, so it runs on a new thread rather
                // than the one delivering the broadcast. Each connected broadcast starts its own
                // thread.
                new DownloadResumeThread(this).start();
            }
        }
    }
}
