/*
 * Broadcast receiver that tracks network connectivity for MainActivity. On each connectivity
 * broadcast it reads the active network and compares the result with the activity's
 * networkConnected flag. Only when the state has changed does it store the new flag, pass it to
 * the active window's WebView and possibly show the no-network dialog.
 */
package com.lanretix.familysmile.mvno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityReceiver extends BroadcastReceiver {

    ConnectivityReceiver(final MainActivity mainActivity) {
        this.activity = mainActivity;

        this.filter = new IntentFilter();
        this.filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // ネットワーク状態の変化を知らせる
            final ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A null NetworkInfo, meaning there is no active network, counts as disconnected.
            final boolean connected = networkInfo != null && networkInfo.isConnected();
            activity.getFamilySmile();
            // Comparing with the stored flag makes repeated broadcasts of the same state do
            // nothing. For example, two disconnected broadcasts in a row act only on the first.
            if (connected != activity.networkConnected) {
                activity.networkConnected = connected;
                final BrowserWindow window = activity.tabs.getActiveWindow();
                // The no-network dialog appears only when the connection drops while the current
                // window is loading.
                if (!connected
                    && window != null
                    && window.isLoading()) {

                    this.activity.showNoNetworkDialog();
                }
                // The WebView is told about the new state whether or not the dialog was shown.
                if (window != null) {
                    window.getWebView().setNetworkAvailable(connected);
                }
            }
        }
    }

    final MainActivity activity;
    /**
     * Matches only CONNECTIVITY_ACTION, the one action onReceive handles.
     */
    IntentFilter filter;
}
