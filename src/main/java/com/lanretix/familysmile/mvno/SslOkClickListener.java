/*
 * Button handler for an SSL error dialog that passes the stored WebView, handler and error back
 * into the client's onReceivedSslError, the same call SslCancelListener makes. The button pressed
 * is not passed on, so clicking this button and cancelling the dialog reach the client
 * identically.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class SslOkClickListener implements DialogInterface.OnClickListener {
    final WebViewClient client;
    final SslError error;
    final SslErrorHandler handler;
    final WebView webView;
    
    SslOkClickListener(WebViewClient webViewClient, WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        super();
        this.client = webViewClient;
        this.webView = webView;
        this.handler = sslErrorHandler;
        this.error = sslError;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.client.onReceivedSslError(this.webView, this.handler, this.error);
    }
}
