/*
 * When the SSL error dialog is cancelled, passes the stored WebView, handler and error back into
 * the client's onReceivedSslError, so the client decides again how to answer the error. The base
 * WebViewClient implementation of that method cancels the load, so behaviour beyond that depends
 * on the client's override.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class SslCancelListener implements DialogInterface.OnCancelListener {
    final WebViewClient client;
    final SslError error;
    final SslErrorHandler handler;
    final WebView webView;
    
    SslCancelListener(WebViewClient webViewClient, WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        super();
        this.client = webViewClient;
        this.webView = webView;
        this.handler = sslErrorHandler;
        this.error = sslError;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        this.client.onReceivedSslError(this.webView, this.handler, this.error);
    }
}
