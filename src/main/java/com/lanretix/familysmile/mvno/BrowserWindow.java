/*
 * Wraps one browser tab around a WebView. The constructor builds the WebView, attaches a client,
 * chrome client and download listener that each get this window, then applies settings through
 * applySettings. Windows form a parent/child tree through addChild; saveState and restoreState
 * store that tree as manager indexes. Queued errors show as dialogs one at a time, and only while
 * this window is the manager's active window. destroy unlinks the window from the tree and tears
 * down the WebView, and getWebView returns null after that.
 */
package com.lanretix.familysmile.mvno;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import util.DeviceUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class BrowserWindow
{
    /**
     * Set together with category by setBlockedInfo when a page is blocked, and saved and restored
     * with the window state.
     */
    String blockedUrl = null;
    private BrowserWindow parentWindow;
    /**
     * Created lazily by addChild or restoreState and null while the window has no children, which
     * destroy and saveState both check.
     */
    private LinkedList childWindows;
    String category = null;
    private Context context;
    final BrowserWindowManager manager;
    private boolean popup;
    boolean stopped;
    private WebView webView;
    private View contentView;
    /**
     * Set only by setContext, and getView inflates it, so setContext must run before the first
     * getView.
     */
    private int layoutId;
    WebViewClient webViewClient;
    private WebChromeClient chromeClient;
    /**
     * Queue of Pair entries whose second element is the message text; showNextError takes from the
     * front and sets the list back to null once it empties, so null and empty both mean nothing is
     * queued.
     */
    List pendingErrors;
    private String pendingCookieUrl;
    private String pendingTCookie;
    private DialogInterface.OnDismissListener dismissListener;
    boolean loading;
    /**
     * Static, so every window shares it; each constructor recomputes it from the activity before
     * applySettings reads it.
     */
    private static File databaseDir;
    
    final void showNextError()
    {
        // Errors stay queued while another window is active and come out on a later call to
        // showNextError or flushErrors.
        final boolean active = this == manager.getActiveWindow();
        if (!active) {
            return;
        }
        if (this.pendingErrors == null || this.pendingErrors.isEmpty()) {
            return;
        }
        final Pair pair = (Pair)this.pendingErrors.get(0);
        this.pendingErrors.remove(0);
        if (this.pendingErrors.isEmpty()) {
            // Resetting to null keeps the null-or-empty check above the only test needed.
            this.pendingErrors = null;
        }
        ((Integer)pair.first).intValue();
        final String s = (String)pair.second;
        // Shows just one queued error per call; the rest wait for later calls.
        this.showError(s);
    }
    
    public final View getView() {
        // Inflated once with no parent and cached, so the caller attaches the same view on every
        // later call.
        if (this.contentView == null) {
            this.contentView = LayoutInflater.from(this.context).inflate(this.layoutId, (ViewGroup)null);
        }
        return this.contentView;
    }
    
    /**
     * popup is stored as the flag that isPopup returns.
     */
    public BrowserWindow(final BrowserWindowManager manager, final boolean popup, final Context context) {
        this.context = context;
        this.manager = manager;
        this.popup = popup;
        try {
            this.webView = new WebView(manager.getActivity());
        }
        catch (Throwable t) {
            this.webView = new WebView(this.manager.getActivity());
        }
        // The view made above is replaced, so it is released first.
        this.webView.destroy();
        this.webView = new WebView(this.manager.getActivity());
        this.webView.setOnCreateContextMenuListener(this.manager.getActivity());
        this.webViewClient = new BrowserWebViewClient(this);
        this.webView.setWebViewClient(this.webViewClient);
        this.chromeClient = new BrowserChromeClient(this);
        this.webView.setWebChromeClient(this.chromeClient);
        this.webView.setDownloadListener(new DownloadStartListener(this));
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Each new window resets the shared path to the activity's private "database" directory,
        // which applySettings uses below Android Q.
        BrowserWindow.databaseDir = this.manager.getActivity().getDir("database", Context.MODE_PRIVATE);
        applySettings();
    }

    /**
     * Applies the WebSettings and the user agent to the WebView; the constructor runs it once and
     * MainActivity again when the settings changed. The "Mobile" token is added only once.
     */
    final void applySettings() {
        final WebSettings settings = this.webView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        // Pages can run scripts but cannot open new windows without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Plugin state and the database path are only set below Android Q, as checked by
        // DeviceUtils.
        if (!DeviceUtils.isAtLeastQ()) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }
        settings.setDatabaseEnabled(true);
        if (!DeviceUtils.isAtLeastQ()) {
            settings.setDatabasePath(BrowserWindow.databaseDir.getPath());
        }
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(false);
        if (DeviceUtils.isAtLeastMarshmallow()) {
            settings.setDisplayZoomControls(false);
        }
        if (DeviceUtils.isAtLeastLollipop()) {
            // Third-party cookies are allowed per WebView, and only from Lollipop on.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        String s = settings.getUserAgentString();
        try {
            // On non-tablets, append "Mobile" after the Chrome token when the user agent lacks it
            if (!DeviceUtils.isTablet(this.context) && s.indexOf("Mobile") == -1) {
                final String[] split = s.split(" ");
                final StringBuilder sb = new StringBuilder();
                final int length = split.length;
                int i = 0;
                while (i < length) {
                    final String s2 = split[i];
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    // Example: "... Chrome/99.0 Safari/537.36" becomes "... Chrome/99.0 Mobile
                    // Safari/537.36", because "Mobile" is added after each token containing
                    // "Chrome" and other tokens are copied as they are.
                    if (s2.indexOf("Chrome") == -1) {
                        sb.append(s2);
                    }
                    else {
                        sb.append(s2);
                        sb.append(" ");
                        sb.append("Mobile");
                    }
                    ++i;
                }
                s = sb.toString();
            }
        }
        catch (Throwable t2) {
            // s is only reassigned once the rebuild finishes, so a failure leaves the original
            // user agent, which is still applied below.
            Log.e("NS_FamilySmile", "Failed to operate UserAgent. ua=" + s, t2);
        }
        settings.setUserAgentString(s);
    }
    
    /**
     * Reads the sub-bundle that saveState wrote under "windows_window" plus the index. Parent and
     * children are looked up by index in the manager, so those windows must be registered first.
     * Returns false and leaves the WebView untouched if the bundle is missing.
     */
    final boolean restoreState(final int n, final Bundle bundle) {
        final Bundle windowState = bundle.getBundle("windows_window" + n);
        if (windowState == null) {
            Log.i("NS_FamilySmile", "Unable to restore state of window" + n);
            return false;
        }
        this.blockedUrl = windowState.getString("blocked_url");
        this.category = windowState.getString("category");
        final int parentIndex = windowState.getInt("parent");
        // -1 means no parent was saved, and parentWindow is left as it was.
        if (-1 != parentIndex) {
            this.parentWindow = this.manager.getWindow(parentIndex);
        }
        final int[] childIndexes = windowState.getIntArray("children");
        // With no "children" array, childWindows keeps its current value.
        if (childIndexes != null) {
            this.childWindows = new LinkedList();
            for (int length = childIndexes.length, i = 0; i < length; ++i) {
                this.childWindows.add(this.manager.getWindow(childIndexes[i]));
            }
        }
        this.webView.restoreState(windowState);
        return true;
    }
    
    /**
     * Hands the stored URL and Yahoo T cookie to CookieUtil once and then clears them. Returns
     * false if either one is missing.
     */
    public final boolean restorePendingTCookie() {
        if (this.pendingCookieUrl != null && this.pendingTCookie != null) {
            CookieUtil.setYahooTCookie(this.pendingCookieUrl, this.pendingTCookie);
            this.pendingCookieUrl = null;
            this.pendingTCookie = null;
            return true;
        }
        return false;
    }
    
    /**
     * Stores parent and child links as manager indexes, because a Bundle cannot hold the window
     * objects; restoreState maps them back. The "children" key is left out when the window has no
     * children.
     */
    final void saveState(final int i, final Bundle bundle) {
        final Bundle windowState = new Bundle();
        windowState.putInt("parent", this.manager.indexOf(this.parentWindow));
        if (this.childWindows != null) {
            final int n = this.childWindows.size();
            final int[] childIndexes = new int[n];
            for (int j = 0; j < n; ++j) {
                childIndexes[j] = this.manager.indexOf((BrowserWindow)this.childWindows.get(j));
            }
            windowState.putIntArray("children", childIndexes);
        }
        this.webView.saveState(windowState);
        windowState.putString("blocked_url", this.blockedUrl);
        windowState.putString("category", this.category);
        bundle.putBundle("windows_window" + i, windowState);
    }
    
    public final void setContext(final Context context) {
        this.context = context;
        // Setting the context also fixes the layout getView will inflate.
        this.layoutId = R.layout.action_bar_tab;
    }
    
    public final void clearPendingTCookie() {
        this.pendingTCookie = null;
        this.pendingCookieUrl = null;
    }
    
    public final void setBlockedInfo(final String blockedUrl, final String category) {
        this.blockedUrl = blockedUrl;
        this.category = category;
    }
    
    /**
     * Clears the back-links of the children and removes this window from its parent's list before
     * tearing down the WebView. The clients are detached so the WebView stops calling into this
     * window, and the view is removed from its parent before destroy. webView is null afterwards,
     * so no other method that uses it may run.
     */
    public final void destroy() {
        if (this.childWindows != null) {
            final Iterator<BrowserWindow> iterator = this.childWindows.iterator();
            while (iterator.hasNext()) {
                iterator.next().parentWindow = null;
            }
        }
        if (this.parentWindow != null) {
            this.parentWindow.childWindows.remove(this);
        }
        this.webView.stopLoading();
        this.webView.clearCache(true);
        this.webView.setWebChromeClient((WebChromeClient)null);
        this.webView.setWebViewClient((WebViewClient)null);
        final ViewGroup viewGroup = (ViewGroup)this.webView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView((View)this.webView);
        }
        this.webView.destroy();
        this.webView = null;
    }
    
    public final void markStopped() {
        this.stopped = true;
    }
    
    /**
     * Links both ways. There is no duplicate check, so adding the same child twice lists it twice.
     */
    final void addChild(final BrowserWindow browserWindow) {
        if (this.childWindows == null) {
            this.childWindows = new LinkedList();
        }
        this.childWindows.add(browserWindow);
        browserWindow.parentWindow = this;
    }
    
    final boolean isPopup() {
        return this.popup;
    }
    
    final BrowserWindow getParent() {
        return this.parentWindow;
    }
    
    final Context getContext() {
        return this.context;
    }
    
    final int getLayoutId() {
        return this.layoutId;
    }
    
    /**
     * Expects the URL at index 0 and the T cookie value at index 1.
     */
    public final void setPendingTCookie(final String[] array) {
        // An array shorter than two elements throws ArrayIndexOutOfBoundsException before either
        // field changes.
        this.pendingCookieUrl = array[0];
        this.pendingTCookie = array[1];
    }
    
    final void hideCustomView() {
        this.chromeClient.onHideCustomView();
    }
    
    final WebView getWebView() {
        return this.webView;
    }
    
    final boolean isLoading() {
        return this.loading;
    }
    
    final void flushErrors() {
        this.showNextError();
    }
    
    final void showError(final String s) {
        final TypedValue typedValue = new TypedValue();
        // The dialog icon comes from the theme's alertDialogIcon attribute, so it follows the
        // activity's theme.
        this.manager.getActivity().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
        final int resourceId = typedValue.resourceId;
        final Dialog dialog = new AlertDialog.Builder(this.manager.getActivity()).setIcon(resourceId).setTitle(R.string.err_title).setMessage(s).setPositiveButton(android.R.string.ok, null).create();
        // One dismiss listener is made lazily and shared by every error dialog of this window.
        if (this.dismissListener == null) {
            this.dismissListener = new DialogDismissListener(this);
        }
        dialog.setOnDismissListener(this.dismissListener);
        dialog.show();
    }
    
    /**
     * Static form of the active-window test used at the top of showNextError.
     */
    static boolean isCurrent(final BrowserWindow browserWindow) {
        return browserWindow == browserWindow.manager.getActiveWindow();
    }
}
