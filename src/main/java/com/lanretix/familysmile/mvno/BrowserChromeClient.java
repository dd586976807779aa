package com.lanretix.familysmile.mvno;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

final class BrowserChromeClient extends WebChromeClient
{
    final BrowserWindow browserTab;

    /**
     * Only the shown window supplies a loading view, and null means none.
     */
    public final View getVideoLoadingProgressView() {
        if (BrowserWindow.isCurrent(this.browserTab)) {
            return this.browserTab.manager.getActivity().getVideoLoadingView();
        }
        return null;
    }
    
    public final boolean onCreateWindow(final WebView webView, final boolean b, final boolean b2, final Message message) {
        // No window is created for a window that isn't shown or when the tab manager is full.
        if (BrowserWindow.isCurrent(this.browserTab) && !this.browserTab.manager.isFull()) {
            return super.onCreateWindow(webView, b, b2, message);
        }
        return false;
    }
    
    public final void onHideCustomView() {
        if (BrowserWindow.isCurrent(this.browserTab)) {
            this.browserTab.manager.getActivity().hideCustomView();
        }
    }
    
    public final void onProgressChanged(final WebView webView, final int n) {
        super.onProgressChanged(webView, n);
        final ProgressBar progressBar = (ProgressBar)this.browserTab.manager.getActivity().findViewById(R.id.progress);
        if (progressBar != null && progressBar.isShown()) {
            // Clamped to 0..100, so 120 shows as 100. Nothing changes while the bar is hidden.
            progressBar.setProgress(Math.max(0, Math.min(100, n)));
        }
    }
    
    public final void onReceivedIcon(final WebView webView, final Bitmap bitmap) {
        super.onReceivedIcon(webView, bitmap);
        // Icons and titles are passed on for every window. The activity receives the WebView to
        // tell which one it is.
        this.browserTab.manager.getActivity().updateFavicon(webView, bitmap);
    }
    
    public final void onReceivedTitle(final WebView webView, final String s) {
        super.onReceivedTitle(webView, s);
        this.browserTab.manager.getActivity().onPageTitle(webView, s);
    }
    
    /**
     * Custom views are shown only for the current window, and others ignore the request.
     */
    public final void onShowCustomView(final View view, final CustomViewCallback customViewCallback) {
        if (BrowserWindow.isCurrent(this.browserTab)) {
            this.browserTab.manager.getActivity().showCustomView(view, customViewCallback);
        }
    }
    
    public void openFileChooser(final ValueCallback valueCallback, final String acceptType) {
        // The two-argument form forwards an empty third argument.
        this.browserTab.manager.getActivity().openFileChooser(valueCallback, acceptType, "");
    }
    
    public void openFileChooser(final ValueCallback valueCallback, final String acceptType, final String capture) {
        this.browserTab.manager.getActivity().openFileChooser(valueCallback, acceptType, capture);
    }
    
    BrowserChromeClient(final BrowserWindow browserTab) {
        super();
        this.browserTab = browserTab;
    }
}
