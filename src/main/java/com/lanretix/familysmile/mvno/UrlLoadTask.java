/*
 * PageLoadTask that loads the checked URL into the active tab's WebView. It adds the current page
 * as the Referer header only when getBackOffset is negative and useReferer is set.
 */
package com.lanretix.familysmile.mvno;

import android.webkit.URLUtil;
import android.webkit.WebView;

import java.util.HashMap;

final class UrlLoadTask extends PageLoadTask
{
    @Override
    protected final void loadUrl(final String s) {
        final WebView activeWebView = this.activity.tabs.getActiveWebView();
        // With no active tab nothing is loaded.
        if (activeWebView == null) {
            return;
        }
        // In every other case the URL loads with no extra headers.
        if (this.activity.getBackOffset(activeWebView) < 0 && this.useReferer) {
            final String url = activeWebView.copyBackForwardList().getCurrentItem().getUrl();
            // No Referer when going from HTTPS to HTTP
            if (URLUtil.isHttpsUrl(url) && URLUtil.isHttpUrl(s)) {
                activeWebView.loadUrl(s);
                return;
            }
            final HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("Referer", url);
            activeWebView.loadUrl(s, hashMap);
        }
        else {
            activeWebView.loadUrl(s);
        }
    }
    
    UrlLoadTask(final MainActivity activity, final String url, final boolean useReferer) {
        super(activity, url, useReferer);
    }
}
