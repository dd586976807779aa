/*
 * When clicked, opens a second dialog that shows the SSL error's certificate in a CertificateView.
 * Its OK button and its cancel action each get a listener built from the same WebView, client,
 * handler and error, so what happens to the handler is decided in those listeners. The constructor
 * only stores the five values that those listeners need.
 */
package com.lanretix.familysmile.mvno;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class SslCertDialogListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final WebView webView;
    final WebViewClient webViewClient;
    final SslErrorHandler sslHandler;
    final SslError sslError;
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        // Show the certificate details
        new AlertDialog.Builder(activity).setTitle(R.string.cert_title).setView(new CertificateView(activity, sslError.getCertificate()))
                .setPositiveButton(android.R.string.ok, new SslOkClickListener(webViewClient, webView, sslHandler, sslError))
                .setOnCancelListener(new SslCancelListener(webViewClient, webView, sslHandler, sslError))
                .show();
    }
    
    SslCertDialogListener(final MainActivity activity, final WebView webView, final WebViewClient webViewClient, final SslErrorHandler sslHandler, final SslError sslError) {
        this.activity = activity;
        this.webView = webView;
        this.webViewClient = webViewClient;
        this.sslHandler = sslHandler;
        this.sslError = sslError;
    }
}
