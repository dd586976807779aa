/*
 * Checks a URL against the filter off the main thread before loading it. doInBackground waits for
 * the app to finish processing and then calls checkUrl. onPostExecute hides the progress bar and
 * either shows the authentication-failed screen, loads the block page into the active window,
 * stops without loading, or passes the URL to the subclass's loadUrl. The result is a Pair of a
 * Boolean and a FilterDecision.
 */
package com.lanretix.familysmile.mvno;

import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import core.FilterDecision;

abstract class PageLoadTask extends AsyncTask
{
    final MainActivity activity;
    private String url;
    protected boolean useReferer;
    
    @Override
    protected final Object doInBackground(final Object[] array) {
        final Void[] array2 = (Void[])array;
        Pair x = null;
        // With no network the result is null, so onPostExecute skips the filter and loads the URL
        // unless the license state is 4.
        if (this.activity.networkConnected) {
            int j = 0;
            // Wait until the app is ready, then judge the URL, retrying once if the result is not final
            for (int i = 0; i < 10; ++i) {
                if (!this.activity.getFamilySmile().isProcessing()) {
                    if (3 == this.activity.getFamilySmile().getLicenseState()) {
                        for (; j < 2; ++j) {
                            x = this.activity.getFamilySmile().checkUrl(this.url);
                            // The first result returns at once if it is null or its Boolean is
                            // true. Only a false result with an unhandled decision sleeps 500 ms
                            // and checks once more, and the second result returns whatever it is.
                            if (j != 0 || x == null || (Boolean)x.first) {
                                return x;
                            }
                            final FilterDecision judgeResult = (FilterDecision)x.second;
                            if (judgeResult == null || judgeResult.handled) {
                                return x;
                            }
                            try {
                                Thread.sleep(500L);
                            }
                            catch (InterruptedException ex2) {}
                        }
                    }
                    // When the license state is not 3, checkUrl is never called and null is
                    // returned.
                    return x;
                }
                try {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException ex) {}
            }
        }
        return x;
    }
    
    @Override
    protected final void onPreExecute() {
        final ProgressBar progressBar = (ProgressBar)this.activity.findViewById(R.id.progress);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }
    }
    
    protected abstract void loadUrl(final String p0);
    
    PageLoadTask(final MainActivity activity, final String url) {
        this.activity = activity;
        this.url = url;
        this.useReferer = true;
    }
    
    PageLoadTask(final MainActivity activity, final String url, final boolean useReferer) {
        this.activity = activity;
        this.url = url;
        this.useReferer = useReferer;
    }
    
    @Override
    protected final void onPostExecute(final Object o) {
        final Pair pair = (Pair)o;
        final ProgressBar progressBar = (ProgressBar)this.activity.findViewById(R.id.progress);
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.INVISIBLE);
        }
        if (4 == this.activity.getFamilySmile().getLicenseState()) {
            MainActivity.showAuthFailed(this.activity);
        }
        else {
            if (pair != null) {
                if (this.activity.getFamilySmile().isSafeSearchEnabled()) {
                    if (this instanceof UrlLoadTask) {
                        // Safe search is forced onto the URL only for UrlLoadTask, but the search
                        // cookies are updated for any subclass.
                        this.url = CookieUtil.forceSafeSearch(this.url);
                    }
                    CookieUtil.updateSearchCookies(this.url, this.activity.tabs.getActiveWindow());
                }
                // A true first element skips all filter handling and goes straight to loadUrl.
                if (!(Boolean)pair.first) {
                    // A false result with no decision loads nothing.
                    if (pair.second == null) {
                        return;
                    }
                    final FilterDecision judgeResult = (FilterDecision)pair.second;
                    if (judgeResult.handled) {
                        // Ordinal 0 falls through to loadUrl, ordinal 1 blocks, and any other
                        // ordinal returns without loading.
                        final int ordinal = judgeResult.action.ordinal();
                        if (ordinal != 0) {
                            if (ordinal != 1) {
                                return;
                            }
                            // Blocked: remember the URL and show the block page
                            final BrowserWindow activeWindow = this.activity.tabs.getActiveWindow();
                            if (activeWindow == null) {
                                return;
                            }
                            // The "judge" detail becomes the window's category, so it is saved and
                            // restored with the blocked URL.
                            activeWindow.setBlockedInfo(this.url, (String)((FilterDecision)pair.second).details.get("judge"));
                            final WebView webView = activeWindow.getWebView();
                            if (webView != null) {
                                webView.loadUrl(this.activity.getFamilySmile().getBlockPagePath());
                            }
                            return;
                        }
                    }
                }
            }
            this.loadUrl(this.url);
        }
    }
}
