/*
 * A PageLoadTask whose load step reloads the active tab's WebView and does not use the url it is
 * given. When there is no active WebView it does nothing.
 */
package com.lanretix.familysmile.mvno;

import android.webkit.WebView;

final class ReloadPageTask extends PageLoadTask {

    ReloadPageTask(final MainActivity act,
                   final String url) {
        super(act, url);
    }

    @Override
    protected final void loadUrl(final String url) {
        final WebView webView = this.activity.tabs.getActiveWebView();
        if (webView != null) {
            webView.reload();
        }
    }
}
