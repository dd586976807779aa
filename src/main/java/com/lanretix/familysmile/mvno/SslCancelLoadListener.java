/*
 * Cancel handler for an SSL error dialog. Dismissing the dialog without a button refuses the
 * certificate through the SslErrorHandler and then stops the WebView's loading.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

final class SslCancelLoadListener implements DialogInterface.OnCancelListener {

    final SslErrorHandler handler;
    final WebView webView;

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the handler first ends the request that hit the error; stopLoading then halts
        // the rest of the page.
        this.handler.cancel();
        this.webView.stopLoading();
    }

    SslCancelLoadListener(SslErrorHandler sslErrorHandler, WebView webView) {
        super();
        this.handler = sslErrorHandler;
        this.webView = webView;
    }

}
