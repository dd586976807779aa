package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

final class SslCancelListener2 implements DialogInterface.OnCancelListener {

    final SslErrorHandler handler;
    final WebView webView;

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.handler.cancel();
        this.webView.stopLoading();
    }

    SslCancelListener2(SslErrorHandler sslErrorHandler, WebView webView) {
        super();
        this.handler = sslErrorHandler;
        this.webView = webView;
    }

}
