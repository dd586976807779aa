/*
 * When the HTTP authentication dialog is cancelled, this listener cancels the pending WebView auth
 * request. It then has the owning MainActivity hide its progress indicator and refresh the URL
 * bar, the stop/refresh buttons and the SSL icon.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

final class AuthCancelListener implements DialogInterface.OnCancelListener {

    AuthCancelListener(final MainActivity act,
                       final HttpAuthHandler authHandler) {
        this.activity = act;
        this.handler = authHandler;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // The handler has to be answered one way or the other; cancelling it ends the request for
        // credentials before the UI is refreshed.
        this.handler.cancel();
        this.activity.hideProgress();
        this.activity.updateUrlBar();
        this.activity.updateStopRefreshButtons();
        this.activity.updateSslIcon();
    }

    final MainActivity activity;
    final HttpAuthHandler handler;
}
