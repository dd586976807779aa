/*
 * Hosts the tabbed browser UI: BrowserWindowManager holds the windows, and on tablets
 * TabController mirrors them as tabs. Loads start in openUrl, shouldOverrideUrl or reloadPage.
 * Each sends protected or listed URLs to a background task, and posts the block page instead while
 * getBrowserBlockPeriod reports an active period. Full browsing is held back behind a setup chain:
 * privacy policy, phone permission, notification permission, license key, device admin, then the
 * accessibility, data-saver and exact-alarm guides. onCreate, onRestart, onActivityResult and
 * onRequestPermissionsResult each resume that chain from the first unmet step, using request
 * codes. Downloads keep their parameters in pendingDownload across the storage-permission or
 * document-picker round trip.
 */
package com.lanretix.familysmile.mvno;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretix.familysmile.mvno.appwatch.AccessibilityGuideActivity;
import com.lanretix.familysmile.mvno.appwatch.AlarmSetGuideActivity;
import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;
import com.lanretix.familysmile.mvno.appwatch.DataSaverGuideActivity;
import com.lanretix.familysmile.mvno.appwatch.FSAccessibilityService;
import com.lanretix.familysmile.mvno.downloads.DownloadDao;
import com.lanretix.familysmile.mvno.downloads.DownloadNotifier;
import com.lanretix.familysmile.mvno.downloads.DownloadsActivityV11;
import com.lanretix.familysmile.mvno.downloads.DownloadsServiceV11;

import util.DataUri;
import util.DeviceUtils;
import schedule.TimeBlockRange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Registered with AppPreferences in onCreate and removed in onDestroy, so onPrefsChanged runs for
 * the activity's whole lifetime.
 */
public class MainActivity extends Activity implements PrefsChangeListener, ActivityHost {

    public static final int DEFAULT_STATE = 0;

    /**
     * Owns every browser window; its active index decides which WebView showPage puts into the
     * content frame.
     */
    BrowserWindowManager tabs;
    /**
     * Assigned only in the tablet branch of onCreate; it stays null on phones.
     */
    TabController tabStrip;
    /**
     * Last dialog built by onRequestPermissionsResult; each request method dismisses it before
     * asking again, so two permission dialogs never stack.
     */
    private AlertDialog permissionDialog;
    /**
     * Set by openFileChooser and handed the picked Uri, or null, once in the request-6 result.
     */
    private ValueCallback filePathCallback;
    /**
     * True from a phone or notification permission request until its result arrives; onCreate,
     * onRestart and onNewIntent check it so they do not ask twice.
     */
    private boolean permissionRequestPending;
    /**
     * Set when onNewIntent arrives while a phone permission request is open; an empty permission
     * result then asks again instead of giving up.
     */
    private boolean resumeAfterPermission;
    AlertDialog networkErrorDialog;
    /**
     * Parameters of a download waiting for the document picker (request 10) or the storage
     * permission (request 2).
     */
    DownloadInfo pendingDownload;
    private View videoLoadingView;
    private Handler handler;
    /**
     * Set by startPrivacyPolicy and cleared by the request-5 result, so onRestart does not open
     * the policy screen a second time.
     */
    private boolean privacyPolicyRequested;
    /**
     * Last connectivity state read by updateNetworkState; every load, reload and download checks
     * it first and shows showNoNetworkDialog when false.
     */
    boolean networkConnected;
    /**
     * Kept from onPrepareOptionsMenu so updateStopRefreshMenu can flip stop and refresh outside
     * menu preparation.
     */
    private Menu optionsMenu;
    /**
     * Toggled together with optionsMenu by updateStopRefreshMenu whenever it is set.
     */
    Menu secondaryMenu;
    AlertDialog pauseDialog;
    /**
     * Term id from a custom-scheme intent; an empty value makes buildLicenseUrl omit the term_id
     * parameter.
     */
    String termId;
    Dialog cancelDownloadDialog;
    /**
     * True when both autoreset preferences are on; onCreate then skips restoring tabs and
     * onSaveInstanceState skips saving them.
     */
    boolean suppressRestore;
    /**
     * Kept so onUserLeaveHint can dismiss the block-detail dialog when the user leaves.
     */
    AlertDialog blockDetailDialog;
    AlertDialog httpAuthDialog;
    AlertDialog authFailedDialog;
    AlertDialog exitDialog;
    /**
     * Handler, host and realm of the open auth dialog, kept so onConfigurationChanged can rebuild
     * the dialog.
     */
    HttpAuthHandler httpAuthHandler;
    String authHost;
    String authRealm;
    /**
     * Fullscreen view from the WebChromeClient; while set, back, pause and reset hide it before
     * doing anything else.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    ActionBar actionBar;
    /**
     * Registered in onResume and unregistered in onPause, so connectivity changes are only
     * received while in the foreground.
     */
    private ConnectivityReceiver networkReceiver;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
     */
    private NetworkShutdownReceiver stateReceiver;
    /**
     * Set by onUserLeaveHint and consumed by onStop, which then shows the prompt.
     */
    private boolean stoppedByUser;
    /**
     * Set by requestDeviceAdmin and cleared by the request-4 result, so onRestart does not stack
     * the device-admin screen.
     */
    private boolean deviceAdminRequested;
    /**
     * Set when leaveIfBackgrounded wipes data; onResume then reloads the homepage unless
     * IdleManager reports a deferral.
     */
    private boolean reloadPending;
    /**
     * Set when closeBlockedTab replaces the last tab; onResume reloads the homepage whatever
     * IdleManager reports.
     */
    private boolean homeReloadPending;
    /**
     * Guards stopPageLoad so repeated taps stop and toast only once per load; onPageFinished
     * clears it.
     */
    private boolean stopRequested;
    /**
     * True while the window list from showBlankOverlay covers the page; back and showPage clear
     * it.
     */
    private boolean overlayShown;

    /**
     * termId starts empty so buildLicenseUrl leaves out term_id until a custom-scheme intent
     * supplies one.
     */
    public MainActivity() {
        blockDetailDialog = null;
        stoppedByUser = false;
        deviceAdminRequested = false;
        privacyPolicyRequested = false;
        termId = "";
    }

    /**
     * Returns true when it consumed the intent. Download actions come from notifications, VIEW
     * opens the URL, SEARCH opens or searches the query, CALL is swallowed, and anything else,
     * including a VIEW without data, is left to the caller.
     */
    private boolean handleExternalIntent(Intent intent) {
        if ("com.lanretix.familysmile.mvno.MainActivity.ACTION_VIEW_DOWNLOAD".equals(intent.getAction())) {
            openDownloads();
            return true;
        } else if ("com.lanretix.familysmile.mvno.MainActivity.ACTION_CANCEL_DOWNLOAD".equals(intent.getAction())) {
            // The OK button hands the intent to DialogActionListener with code 2; cancel only
            // closes the dialog.
            cancelDownloadDialog = new AlertDialog.Builder(this)
                    .setTitle(intent.getStringExtra("title"))
                    .setMessage(R.string.msg_confirm_cancel_download)
                    .setPositiveButton(android.R.string.ok, new DialogActionListener(this, intent, 2))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        } else {
            final boolean isViewIntent = Intent.ACTION_VIEW.equals(intent.getAction());
            String url;
            if (isViewIntent) {
                if (intent.getData() != null) {
                    // Custom-scheme VIEW intents carry a term id and are processed by
                    // handleTermIntent from onResume and onNewIntent, not here.
                    if ("familysmilemvno".equals(intent.getScheme())) {
                        return false;
                    }
                    Uri data = intent.getData();
                    // A URL wrapped in one of the app's own schemes is unwrapped here; null means
                    // no usable URL.
                    url = stripAppScheme(data == null ? null : data.toString());
                    if (url == null) {
                        return false;
                    }
                    // When the task is only being brought to front, an existing tab whose original
                    // URL equals the target is reused rather than loading the page again.
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                        int index = -1;
                        for (int i = 0, n = tabs.getCount(); i < n; ++i) {
                            if (url.equals(tabs.getWindow(i).getWebView().getOriginalUrl())) {
                                index = i;
                                break;
                            }
                        }
                        if (index >= 0) {
                            selectTab(index);
                        } else if (tabs.isFull() || tabs.getActiveWebView() == null || tabs.getActiveWebView().getUrl() == null) {
                            openUrl(url, true, false);
                        } else {
                            // The true third argument opens the window as external, and
                            // refreshTabUi adds it to the tablet tab strip.
                            openInNewWindow(url, true, true);
                            refreshTabUi();
                        }
                    } else {
                        openUrl(url, true, true);
                    }
                    return true;
                }
            } else if (Intent.ACTION_SEARCH.equals(intent.getAction())
                    || Intent.ACTION_WEB_SEARCH.equals(intent.getAction())) {
                // A query that looks like a web address and guesses to an http(s) URL is loaded
                // directly.
                String query = intent.getStringExtra("query");
                url = query;
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    url = URLUtil.guessUrl(url);
                    if (URLUtil.isNetworkUrl(url)) {
                        openUrl(url, true, false);
                        return true;
                    }
                }
                // An "intent:" or other URI that resolves to an activity is launched outside the
                // browser.
                if (launchExternalApp(url)) {
                    return true;
                }
                // For "cats and dogs" this gives a web search URL with q=cats%20and%20dogs; an
                // about: URL without spaces is loaded as typed.
                if (!URLUtil.isAboutUrl(url) || url.indexOf(' ') != -1) {
                    url = "https://www.google.com/search?q=" + Uri.encode(url);
                }
                openUrl(url, true, false);
                return true;
            } else if (Intent.ACTION_CALL.equals(intent.getAction())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Builds the license input page URL. With termId "abc" it is term_id=abc&supportshoppass=1;
     * with an empty termId only supportshoppass=1 is sent.
     */
    final String buildLicenseUrl() {
        if (!this.termId.equals("")) {
            return "https://portal.example/login/mobile/licenseInput.php?term_id=" + this.termId + "&" + "supportshoppass=1";
        }
        return "https://portal.example/login/mobile/licenseInput.php?supportshoppass=1";
    }

    /**
     * Loads url in the active tab. With checkPolicy false it loads directly; otherwise it goes
     * through UrlLoadTask or the block-period POST. The third argument is only passed to
     * UrlLoadTask.
     */
    private void openUrl(String url, boolean checkPolicy, boolean useReferer) {
        final WebView targetWindow = this.tabs.getActiveWebView();
        if (targetWindow == null) {
            return;
        }
        // Offline, the URL is still handed to the WebView so it shows its own error page, but no
        // policy checks run.
        if (!this.networkConnected) {
            showNoNetworkDialog();
            targetWindow.loadUrl(url);
            return;
        }
        // Empty URLs are dropped, and so is the license input page once a license key is stored.
        if ("".equals(url) || !canNavigateTo(url)) {
            return;
        }
        // Before a filterable URL loads, the session cookie of the portal login page is
        // overwritten, so that page starts a new session.
        if (getFamilySmile().isFilterableUrl(url)) {
            final CookieManager cookieManager = CookieManager.getInstance();
            if (cookieManager.getCookie("https://portal.example/login/login.php") != null) {
                cookieManager.setCookie("https://portal.example/login/login.php", "PHPSESSID=; path=/; domain=portal.example; secure; HttpOnly");
            }
        }
        if (!checkPolicy) {
            targetWindow.loadUrl(url);
        } else if (FamilySmile.isProtectedUrl(url) || isBlockedUrl(url)) {
            new UrlLoadTask(this, url, useReferer).execute(new Void[0]);
        } else if (!postPendingRequest(targetWindow)) {
            new UrlLoadTask(this, url, useReferer).execute(new Void[0]);
        }
    }

    /**
     * Runs on every onPrepareOptionsMenu call, so enabled and visible states follow the current
     * tab.
     */
    final void updateOptionsMenu(Menu menu) {
        MenuItem forwardMenuItem;
        MenuItem menuItem = menu.findItem(R.id.menu_new);
        if (menuItem != null) {
            menuItem.setEnabled(!this.tabs.isFull());
        }
        WebView webView = this.tabs.getActiveWebView();
        // The forward item is only handled on phones; tablets use the toolbar button that
        // updateNavButtons manages.
        if (!DeviceUtils.isTablet(getApplicationContext()) && (forwardMenuItem = menu.findItem(R.id.menu_forward)) != null) {
            forwardMenuItem.setEnabled(webView != null && getForwardSteps(webView) > 0);
        }
        updateStopRefreshMenu();
        MenuItem menuItem2 = menu.findItem(R.id.menu_share);
        if (menuItem2 != null) {
            menuItem2.setVisible(FamilySmile.canHandleShare(getApplicationContext()));
        }
        menu.findItem(R.id.menu_debug).setVisible(false);
        // The member-registration item shows only while no license key is stored.
        boolean isKeyEmpty = SettingsStore.requireInstance().getLicenseKey().equals("");
        final MenuItem item = menu.findItem(R.id.menu_regist_member);
        if (isKeyEmpty) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    /**
     * Tablets only: each tab view has its own favicon, which is reset to the default drawable.
     */
    private void resetFavicon() {
        if (DeviceUtils.isTablet(getApplicationContext())) {
            ((ImageView) findTabView(R.id.image_favicon)).setImageResource(R.drawable.favicon);
        }
    }

    /**
     * Tablets only: resets the active tab title to the untitled string.
     */
    private void resetTitle() {
        if (DeviceUtils.isTablet(getApplicationContext())) {
            ((TextView) findTabView(R.id.text_title)).setText(R.string.windows_untitled);
        }
    }

    /**
     * Tablets only: true shows the stop button and hides refresh, false does the reverse.
     */
    private void setLoadingState(boolean showStop) {
        if (DeviceUtils.isTablet(getApplicationContext())) {
            findViewById(R.id.btn_refresh).setVisibility(showStop ? View.GONE : View.VISIBLE);
            findViewById(R.id.btn_stop).setVisibility(showStop ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null url clears the text. The SSL icon follows URLUtil.isHttpsUrl, which is false for null
     * or empty URLs.
     */
    final void updateLocationBar(String url, Bitmap icon) {
        final TextView textUrl = (TextView) findViewById(R.id.text_url);
        if (url == null) {
            textUrl.setText("");
        } else {
            textUrl.setText(url);
        }
        if (!DeviceUtils.isTablet(getApplicationContext())) {
            final ImageView favicon = (ImageView) findViewById(R.id.image_favicon);
            if (favicon != null) {
                // A missing or zero-sized bitmap falls back to the default favicon; on tablets
                // favicons are set per tab by updateFavicon instead.
                if (icon == null || 1 > icon.getWidth() || 1 > icon.getHeight()) {
                    favicon.setImageResource(R.drawable.favicon);
                } else {
                    favicon.setImageBitmap(icon);
                }
            }
        }
        final ImageView sslIcon = (ImageView) findViewById(R.id.image_ssl);
        if (sslIcon != null) {
            sslIcon.setVisibility(URLUtil.isHttpsUrl(url) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Empties the bookmark provider and clears the convert_bookmarks flag, so the next onCreate
     * inserts the two default bookmarks again.
     */
    static void resetBookmarks(MainActivity mainActivity) {
        mainActivity.getContentResolver().delete(NSDBProvider.CONTENT_URI, null, null);
        mainActivity.setBookmarksConverted(false);
    }

    /**
     * Puts the active WebView back into the content frame, ends the window-list overlay and
     * refreshes the banners that depend on overlayShown.
     */
    private void showPage() {
        findViewById(R.id.locationbar).setVisibility(View.VISIBLE);
        final WebView webView = this.tabs.getActiveWebView();
        if (webView != null) {
            updateLocationBar(webView.getUrl(), webView.getFavicon());
            // setContentOverlay removes all children, so the progress bar must be added after it
            // or it would be dropped.
            setContentOverlay(webView);
            final View view = LayoutInflater.from(this).inflate(R.layout.progressbar, null);
            ((FrameLayout) findViewById(R.id.content)).addView(view);
            if (!DeviceUtils.isTablet(getApplicationContext())) {
                webView.requestFocus();
            }
        }
        // Cleared before the banner updates because both of them hide their views while
        // overlayShown is true.
        this.overlayShown = false;
        updateRegAdminViews();
        updateDeviceAdminButton();
    }

    /**
     * Tablets only: empties the tab strip after tabs.closeAll so no stale tabs remain.
     */
    final void syncTabBar() {
        if (DeviceUtils.isTablet(getApplicationContext())) {
            this.tabStrip.clearTabs();
        }
    }

    /**
     * On Android Q and later it asks for a target document (request 10) and starts the download in
     * onActivityResult. Earlier versions write to the public Downloads directory through
     * DownloadsServiceV11. Missing URL, no network or unusable storage stop it with a log, dialog
     * or toast.
     */
    final void startDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent intent;
        if (url == null) {
            Log.e("NS_FamilySmile", "url not found");
            return;
        }
        if (!this.networkConnected) {
            showNoNetworkDialog();
            return;
        }
        boolean isExternalStorageWritable = true;
        String state = Environment.getExternalStorageState();
        // Storage states other than "mounted" get a dialog: "shared" and "mounted_ro" have their
        // own texts, and every other state uses the no-SD-card text.
        if (!"mounted".equals(state)) {
            int msg = R.string.downloads_err_no_sdcard;
            int title = R.string.downloads_err_title_no_sdcard;
            if ("shared".equals(state)) {
                msg = R.string.downloads_err_sdcard_shared;
                title = R.string.downloads_err_title_sdcard_shared;
            } else if ("mounted_ro".equals(state)) {
                msg = R.string.downloads_err_sdcard_ro;
                title = R.string.downloads_err_title_sdcard_ro;
            }
            TypedValue value = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.alertDialogIcon, value, true);
            new AlertDialog.Builder(this).setIcon(value.resourceId).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
            isExternalStorageWritable = false;
        }
        if (isExternalStorageWritable) {
            Intent downloadIntent;
            // The parameters are kept in pendingDownload because the download only starts after
            // the user has picked a target document.
            if (DeviceUtils.isAtLeastQ()) {
                this.pendingDownload = new DownloadInfo();
                this.pendingDownload.url = url;
                this.pendingDownload.userAgent = userAgent;
                this.pendingDownload.contentDisposition = contentDisposition;
                this.pendingDownload.mimeType = mimetype;
                this.pendingDownload.contentLength = contentLength;
                intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                String fileName;
                if (this.pendingDownload.mimeType != null && this.pendingDownload.mimeType.length() > 0) {
                    intent.setType(this.pendingDownload.mimeType);
                    // Non-data URLs get a file name guessed from the URL, Content-Disposition and
                    // type; data URLs get a timestamp name in the yyyy-MM-dd-HH-mm-ss-S pattern.
                    if (!URLUtil.isDataUrl(url)) {
                        fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    } else {
                        fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S").format(new Date());
                    }
                } else {
                    if (!URLUtil.isDataUrl(url)) {
                        // the type is looked up first, the download continues from there
                        new DownloadTypeTask(this, url, userAgent).execute(new Void[0]);
                        return;
                    }
                    // For a data URL the type is read from the URL itself; a parse failure ends
                    // with a toast and no picker.
                    try {
                        DataUri dataUri = new DataUri(url);
                        this.pendingDownload.mimeType = dataUri.getMimeType();
                        intent.setType(this.pendingDownload.mimeType);
                    } catch (Exception e) {
                        Toast.makeText(this, getString(R.string.downloads_err_misc), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S").format(new Date());
                }
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                try {
                    // Request code 10 brings the picked document back to onActivityResult together
                    // with pendingDownload.
                    startActivityForResult(intent, 10);
                } catch (ActivityNotFoundException err) {
                    Toast.makeText(this, getString(R.string.downloads_err_misc), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // The cookies for the URL go with the service intent so the download request can carry
            // the session.
            String dest = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            String cookies = CookieManager.getInstance().getCookie(url);
            final File destFile = new File(dest);
            // A missing directory is created; an existing path that is not a directory is only
            // logged and nothing is downloaded.
            if (!destFile.exists() || destFile.isDirectory()) {
                if (!destFile.exists()) {
                    destFile.mkdir();
                }
                downloadIntent = new Intent(getApplicationContext(), DownloadsServiceV11.class);
                downloadIntent.putExtra("action", "start");
                downloadIntent.putExtra("dest", dest);
                downloadIntent.putExtra("url", url);
                if (contentDisposition != null) {
                    downloadIntent.putExtra("content_disposition", contentDisposition);
                }
                if (mimetype != null) {
                    downloadIntent.putExtra("mime_type", mimetype);
                }
                downloadIntent.putExtra("content_length", contentLength);
                downloadIntent.putExtra("user_agent", userAgent);
                downloadIntent.putExtra("cookies", cookies);
                // startService returns null when no service matched, and then no toast is shown.
                if (startService(downloadIntent) != null) {
                    Toast.makeText(this, getString(R.string.downloads_pending), Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
            }
            Log.e("NS_FamilySmile", "Destination is not a directory: " + dest);
        }
    }

    /**
     * Tablets look inside the active tab's own view, phones in the activity layout.
     */
    private View findTabView(int id) {
        if (DeviceUtils.isTablet(getApplicationContext()))
            return tabs.getActiveWindow().getView().findViewById(id);
        return findViewById(id);
    }

    /**
     * Phones only: stop shows while the active window loads and refresh otherwise, in both menus
     * that are set.
     */
    final void updateStopRefreshMenu() {
        if (!DeviceUtils.isTablet(getApplicationContext())) {
            final BrowserWindow wd = this.tabs.getActiveWindow();
            if (wd != null) {
                MenuItem menuItem;
                if (this.optionsMenu != null) {
                    menuItem = this.optionsMenu.findItem(R.id.menu_stop);
                    if (menuItem != null) {
                        menuItem.setVisible(wd.isLoading());
                    }
                    menuItem = this.optionsMenu.findItem(R.id.menu_refresh);
                    if (menuItem != null) {
                        menuItem.setVisible(!wd.isLoading());
                    }
                }
                if (this.secondaryMenu != null) {
                    menuItem = this.secondaryMenu.findItem(R.id.menu_stop);
                    if (menuItem != null) {
                        menuItem.setVisible(wd.isLoading());
                    }
                    menuItem = this.secondaryMenu.findItem(R.id.menu_refresh);
                    if (menuItem != null) {
                        menuItem.setVisible(!wd.isLoading());
                    }
                }
            }
        }
    }

    /**
     * Tablets find the view inside the tab that owns target, so events from a background tab
     * update that tab. A WebView that belongs to no tab falls back to the activity layout.
     */
    private View findTabViewById(int id, View target) {
        if (!DeviceUtils.isTablet(getApplicationContext())) {
            return findViewById(id);
        }
        BrowserWindow tabView;
        if (target != tabs.getActiveWebView()) {
            tabView = null;
            for (int i = 0, n = tabs.getCount(); i < n; ++i) {
                if (target == tabs.getWindow(i).getWebView()) {
                    tabView = tabs.getWindow(i);
                    break;
                }
            }
            if (tabView == null) {
                return findViewById(id);
            }
        } else {
            tabView = tabs.getActiveWindow();
            // The active window's view is rebuilt with this context first when it has no context
            // or layout yet.
            if (tabView.getContext() == null || tabView.getLayoutId() == 0) {
                tabView.setContext(this);
            }
        }
        return tabView.getView().findViewById(id);
    }

    /**
     * Phones swap the stop and refresh icons in the location bar; the menu items are updated on
     * every device.
     */
    final void updateStopRefreshButtons() {
        if (!DeviceUtils.isTablet(getApplicationContext())) {
            final BrowserWindow windowView = this.tabs.getActiveWindow();
            if (windowView == null) {
            } else {
                final View stopButton = findViewById(R.id.image_stop);
                final View refreshButton = findViewById(R.id.image_refresh);
                if (windowView.isLoading()) {
                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                } else {
                    stopButton.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.VISIBLE);
                }
            }
        }
        updateStopRefreshMenu();
    }

    /**
     * Restores the toolbar and hides the keyboard first. A null url opens no window; it only
     * restores the UI, bringing the current page back from under the authentication layout.
     */
    final void openHomeUrl(String url, boolean checkPolicy) {
        updateRegAdminViews();
        updateDeviceAdminButton();
        findViewById(R.id.locationbar).setVisibility(View.VISIBLE);
        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(frameLayout.getWindowToken(), 0);
        // A non-null url always opens a new window, so the previous page stays in its own tab.
        if (url != null) {
            openInNewWindow(url, checkPolicy, false);
            refreshTabUi();
        } else if (findViewById(R.id.layout_auth) != null) {
            showPage();
        }
        final WebView webView = this.tabs.getActiveWebView();
        if (webView != null) {
            webView.requestFocus();
        }
    }

    final void checkStorageAndDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // True when the write-storage permission is still denied; on Q and later it is never
        // requested and the download starts directly.
        final boolean shouldRequestPermission = (DeviceUtils.getDeniedPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}).length == 0 ? 1 : 0) == 0;
        if (!DeviceUtils.isAtLeastQ() && shouldRequestPermission) {
            requestStoragePermission(url, userAgent, contentDisposition, mimeType, contentLength);
        } else {
            startDownload(url, userAgent, contentDisposition, mimeType, contentLength);
        }
    }

    /**
     * Called when a page starts loading: it resets the location bar, loading indicators and SSL
     * icon for the new URL.
     */
    final void onPageStarted(String url, Bitmap favicon) {
        if (!this.networkConnected) {
            showNoNetworkDialog();
        }
        updateLocationBar(url, favicon);
        updateStopRefreshButtons();
        resetFavicon();
        if (DeviceUtils.isTablet(getApplicationContext())) {
            ((TextView) findTabView(R.id.text_title)).setText(R.string.windows_nowloading);
        }
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        // The bar is reset to zero only when it was hidden, so a redirect during a load does not
        // restart it.
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }
        ((ImageView) findViewById(R.id.image_ssl)).setVisibility(View.GONE);
        // The favicon is stored in the background only when history is kept.
        if (favicon != null && AppPreferences.requireInstance().isRememberHistory()) {
            new SaveImageTask(this, url, favicon).execute(new Void[0]);
        }
        setLoadingState(true);
        // Before Q the legacy cookie sync is reset at each page start; later versions skip it.
        if (!DeviceUtils.isAtLeastQ()) {
            CookieSyncManager.getInstance().resetSync();
        }
    }

    /**
     * Looks up stored credentials for host and realm. On Q and later they come from
     * WebViewDatabase, where any failure counts as none; earlier versions ask the WebView. A
     * complete pair answers the challenge at once and is cached; otherwise the sign-in dialog
     * opens empty.
     */
    final void onHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        String[] credentials;
        String username = null;
        String password = null;
        if (view != null && handler.useHttpAuthUsernamePassword()) {
            lookup:
            {
                if (DeviceUtils.isAtLeastQ()) {
                    try {
                        credentials = WebViewDatabase.getInstance(getApplicationContext()).getHttpAuthUsernamePassword(host, realm);
                        break lookup;
                    } catch (Throwable ignored) {
                    }
                } else {
                    credentials = view.getHttpAuthUsernamePassword(host, realm);
                    break lookup;
                }
                credentials = null;
            }
            // Only a two-element result is used, as username then password; anything else leads to
            // the dialog.
            if (credentials != null && 2 == credentials.length) {
                username = credentials[0];
                password = credentials[1];
            }
        }
        if (username == null || password == null) {
            showHttpAuthDialog(handler, host, realm, null, null);
        } else {
            // The pair is cached in the application's credentialCache under (host, realm) before
            // proceeding.
            getFamilySmile().credentialCache.credentials.put(new Pair<>(host, realm), new Pair<>(username, password));
            handler.proceed(username, password);
        }
    }

    /**
     * The title goes into the tab that owns view on tablets. When history is kept, title and URL
     * are written through ProviderWriteTask.
     */
    final void onPageTitle(WebView view, String title) {
        if (DeviceUtils.isTablet(getApplicationContext())) {
            ((TextView) findTabViewById(R.id.text_title, view)).setText(title);
        }
        if (AppPreferences.requireInstance().isRememberHistory()) {
            new ProviderWriteTask(this, title, view.getUrl()).execute(new Void[0]);
        }
    }

    /**
     * Removes every tab whose URL isFilterableAnshinUrl accepts. If the last remaining tab
     * matches, all tabs are replaced by a blank one, the homepage is loaded and the method
     * returns.
     */
    public final void closeRestrictedTabs() {
        int n = this.tabs.getCount();
        for (int i = 0; i < n; i++) {
            if (getFamilySmile().isFilterableAnshinUrl(this.tabs.getWindow(i).getWebView().getUrl())) {
                if (n <= 1) {
                    resetToHome();
                    openUrl(AppPreferences.requireInstance().getHomepage(), true, true);
                    return;
                }
                // The active index is moved to the tab that stays in place. For three tabs with
                // tab 2 active and tab 1 removed, the new index is 1. If tab 2 itself is removed,
                // it is also 1, the previous tab. If tab 0 is removed while active, it stays 0,
                // which is the next tab.
                int next = this.tabs.getActiveIndex();
                if (next > i) {
                    next = next - 1;
                } else if (next == i) {
                    if (n == i + 1) {
                        next = i - 1;
                    } else {
                        next = i;
                    }
                }
                if (DeviceUtils.isTablet(getApplicationContext())) {
                    this.tabStrip.removeTab(i);
                    this.tabStrip.selectTab(next);
                }
                this.tabs.removeWindow(i);
                selectTab(next);
                updateNavButtons();
                // Count and index step back together so the tab that slid into slot i is checked
                // too.
                n--;
                i--;
            }
        }
    }

    /**
     * Removes the first tab whose URL is filterable, only once a license key is stored. When it is
     * the last tab, everything is reset and onResume later loads the homepage.
     */
    public final void closeBlockedTab() {
        if (SettingsStore.requireInstance().isKeyMissing()) {
            return;
        }
        int n = this.tabs.getCount();
        for (int i = 0; i < n; i++) {
            if (getFamilySmile().isFilterableUrl(this.tabs.getWindow(i).getWebView().getUrl())) {
                if (n <= 1) {
                    resetToHome();
                    homeReloadPending = true;
                    return;
                }
                int next = this.tabs.getActiveIndex();
                if (next > i) {
                    next = next - 1;
                } else if (next == i) {
                    if (n == i + 1) {
                        next = i - 1;
                    } else {
                        next = i;
                    }
                }
                if (DeviceUtils.isTablet(getApplicationContext())) {
                    this.tabStrip.removeTab(i);
                    this.tabStrip.selectTab(next);
                }
                this.tabs.removeWindow(i);
                selectTab(next);
                updateNavButtons();
                // Unlike closeRestrictedTabs this stops after one removal.
                return;
            }
        }
    }

    /**
     * Wipes browsing data and resets to one blank tab when goHome is set or another package is in
     * the foreground. This only happens once setup is complete, and the next onResume then reloads
     * the homepage.
     */
    public final void leaveIfBackgrounded(boolean goHome) {
        final String currentPackage;
        // Before Lollipop the foreground package comes from the top running task's base activity;
        // from Lollipop on it comes from FSAccessibilityService.
        if (!DeviceUtils.isAtLeastLollipop()) {
            final ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.RunningTaskInfo task = null;
            if (activityManager != null) {
                final List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
                if (runningTasks != null && runningTasks.size() > 0 && runningTasks.get(0).topActivity != null) {
                    task = runningTasks.get(0);
                }
            }
            ComponentName baseActivity;
            if ((baseActivity = task.baseActivity) != null) {
                currentPackage = baseActivity.getPackageName();
            } else {
                currentPackage = "";
            }
        } else {
            currentPackage = FSAccessibilityService.getForegroundPackage();
        }
        // If the foreground package equals this app's package and goHome is false, nothing is
        // cleared.
        if (goHome || !getPackageName().equals(currentPackage)) {
            if (hasPhonePermission() && !SettingsStore.requireInstance().isKeyMissing() && isDeviceAdminActive()) {
                clearWebData();
                resetToHome();
                this.reloadPending = true;
            }
        }
    }

    /**
     * Tablets only: back and forward are enabled only when a step that skips block pages exists.
     */
    final void updateNavButtons() {
        if (DeviceUtils.isTablet(getApplicationContext())) {
            final WebView currentWindow = this.tabs.getActiveWebView();
            if (currentWindow != null) {
                this.setNavButtonEnabled(R.id.btn_back, this.getBackOffset(currentWindow) < 0);
                this.setNavButtonEnabled(R.id.btn_forward, this.getForwardSteps(currentWindow) > 0);
            } else {
                this.setNavButtonEnabled(R.id.btn_back, false);
                this.setNavButtonEnabled(R.id.btn_forward, false);
            }
        }
    }

    /**
     * Returns true when the WebView must not load url itself. Network URLs are always taken over
     * here and routed like openUrl; about: URLs load in place; other schemes are either handled or
     * launched as an external app.
     */
    final boolean shouldOverrideUrl(WebView targetWindow, String url) {
        final String target = this.stripAppScheme(url);
        if (target == null) {
            return false;
        }
        // about: URLs stay inside the WebView.
        if (URLUtil.isAboutUrl(target)) {
            return false;
        }
        if (URLUtil.isNetworkUrl(target)) {
            if (this.networkConnected) {
                // Network URLs that canNavigateTo rejects are consumed and dropped, so the WebView
                // shows nothing new.
                if (!this.canNavigateTo(url)) {
                } else if (FamilySmile.isProtectedUrl(target) || this.isBlockedUrl(target)) {
                    new UrlLoadTask(this, target, true).execute(new Void[0]);
                } else if (!this.postPendingRequest(targetWindow)) {
                    new UrlLoadTask(this, target, true).execute(new Void[0]);
                }
            } else {
                this.showNoNetworkDialog();
            }
            return true;
        } else if (url.startsWith("control-auoneidsetting://")) {
            targetWindow.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else if (target.startsWith("block://detail")) {
            this.blockDetailDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.block_detail_dialog_title)
                    .setMessage(R.string.block_url_dialog_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            blockDetailDialog.show();
            return true;
        } else {
            // Any other scheme is consumed only if an external activity was actually started.
            return this.launchExternalApp(url);
        }
    }

    /**
     * Synchronized, and it does nothing while the authentication layout is already in the content
     * frame. Otherwise the third flag swaps the page for that layout, and together with the fourth
     * flag closes all tabs. ServiceActionTask then starts with host and sequence.
     */
    final synchronized void showAuthentication(String host, String sequence, boolean hasAuthCredentials, boolean showSpinner) {
        boolean authShown = true;
        if (findViewById(R.id.layout_auth) == null) {
            authShown = false;
        }
        if (!authShown) {
            if (hasAuthCredentials) {
                findViewById(R.id.locationbar).setVisibility(View.GONE);
                findViewById(R.id.layout_reg_admin).setVisibility(View.GONE);
                setContentOverlay(LayoutInflater.from(this).inflate(R.layout.authentication, null));
                if (showSpinner) {
                    this.tabs.closeAll();
                    syncTabBar();
                }
            }
            // The task starts even when the third flag is false, without the layout.
            new ServiceActionTask(this, host, sequence).execute(new Void[0]);
        }
    }

    /**
     * Tablets only: the active window gets a tab in the strip with a default title and favicon,
     * and its close button is wired. Call it after any new window is added.
     */
    public final void refreshTabUi() {
        if (DeviceUtils.isTablet(getApplicationContext())) {
            final BrowserWindow browserWindow = this.tabs.getActiveWindow();
            if (browserWindow == null) {
            } else {
                browserWindow.setContext(this);
                this.tabStrip.addTab(browserWindow.getView());
                this.resetTitle();
                this.resetFavicon();
                this.findTabView(R.id.image_close).setOnClickListener(new ActionClickListener(this, 0));
            }
        }
    }

    /**
     * Each request code belongs to one launcher in this class. 10 is the download document picker,
     * 4 device admin, 5 privacy policy and 1 bookmarks. 9 is the downloads fallback picker, 8, 7
     * and 11 are the accessibility, data-saver and alarm guides, 6 the file chooser and 3
     * settings.
     */
    @Override
    protected final void onActivityResult(int requestId, int resultCode, Intent data) {

        switch (requestId) {
            case 10: {
                if (RESULT_OK != resultCode || null == data || pendingDownload == null) {
                    return;
                }
                final Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                Cursor c = null;
                final ContentResolver cr = getContentResolver();
                String name = null;
                // Only the read and write grant bits from the result are persisted, so the service
                // can write to the document after this activity goes away.
                cr.takePersistableUriPermission(uri, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                try {
                    // The display name the user picked becomes the download title; a query failure
                    // ends with a toast and no download.
                    c = cr.query(uri, new String[]{"_display_name"}, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        int col = c.getColumnIndex("_display_name");
                        name = c.getString(col);
                    }
                } catch (Throwable e) {
                    Toast.makeText(this, getString(R.string.downloads_err_misc), Toast.LENGTH_LONG).show();
                    return;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                // The service gets the document Uri in place of a destination directory; the other
                // extras match the pre-Q path in startDownload.
                Intent srv = new Intent(getApplicationContext(), DownloadsServiceV11.class);
                srv.putExtra("action", "start");
                srv.putExtra("uri", uri.toString());
                srv.putExtra("title", name);
                srv.putExtra("url", pendingDownload.url);
                if (null != pendingDownload.contentDisposition) {
                    srv.putExtra("content_disposition", pendingDownload.contentDisposition);
                }
                if (null != pendingDownload.mimeType) {
                    srv.putExtra("mime_type", pendingDownload.mimeType);
                }
                srv.putExtra("content_length", pendingDownload.contentLength);
                srv.putExtra("user_agent", pendingDownload.userAgent);
                srv.putExtra("cookies", CookieManager.getInstance().getCookie(pendingDownload.url));
                ComponentName comp = startService(srv);
                if (comp != null) {
                    Toast.makeText(this, getString(R.string.downloads_pending), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Device-admin result: history is cleared first. Refusal finishes the activity;
            // acceptance shows the browser and continues with the accessibility guide, then the
            // data-saver guide.
            case 4: {
                deviceAdminRequested = false;
                BookmarkDatabase.clearHistory(getContentResolver());
                if (RESULT_OK != resultCode) {
                    super.finish();
                    return;
                }
                if (DeviceUtils.isTablet(getApplicationContext())) {
                    actionBar.show();
                }
                openHomeUrl(AppPreferences.requireInstance().getHomepage(), true);
                // Only the first unmet guide starts here; the later guides follow from the results
                // of the earlier ones.
                if (DeviceUtils.isAccessibilityServiceDisabled(getApplicationContext(), getPackageName())) {
                    startAccessibilityGuide();
                    return;
                }
                if (DeviceUtils.isBackgroundDataRestricted(getApplicationContext())) {
                    startDataSaverGuide();
                    return;
                }
                return;
            }
            // Privacy policy result: cancelling opens the policy again, so the browser cannot be
            // reached without an answer.
            case 5: {
                privacyPolicyRequested = false;
                if (resultCode == RESULT_CANCELED) {
                    startPrivacyPolicy();
                    return;
                }
                // Acceptance continues the chain: phone permission, then notification permission,
                // then the license page with a fresh session.
                if (RESULT_OK == resultCode) {
                    if (!hasPhonePermission()) {
                        requestPhonePermission();
                        return;
                    }
                    if (!DeviceUtils.hasNotificationPermission(this)) {
                        requestNotificationPermission();
                        return;
                    }
                    if (DeviceUtils.isTablet(getApplicationContext())) {
                        actionBar.hide();
                    }
                    getFamilySmile().setSessionStarted(false);
                    openUrl(buildLicenseUrl(), false, true);
                    return;
                }
                // Result code 99 finishes the activity; any other code leaves it as it is.
                if (99 == resultCode) {
                    super.finish();
                    return;
                }
                return;
            }
            // Bookmarks result: only web-scheme Uris are opened, in a new tab when the "new" extra
            // is true and otherwise in the current one.
            case 1: {
                if (RESULT_OK == resultCode && null != data) {
                    final Uri uri = data.getData();
                    if (uri != null && FamilySmile.hasWebScheme(uri.toString())) {
                        final boolean inNewWindow = data.getBooleanExtra("new", false);
                        final String url = uri.toString();
                        if (inNewWindow) {
                            openNewTab(url);
                            refreshTabUi();
                            return;
                        }
                        openUrl(url, true, false);
                        return;
                    }
                }
                return;
            }
            // Fallback picker from openDownloads: the chosen file is opened in a viewer with read
            // access granted.
            case 9: {
                if (RESULT_OK == resultCode && null != data) {
                    Uri uri = data.getData();
                    if (uri == null) {
                        Toast.makeText(this, getString(R.string.downloads_err_no_app), Toast.LENGTH_LONG).show();
                        return;
                    }
                    String mime = null;
                    Cursor c = getContentResolver().query(uri, new String[]{"mime_type"}, null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            int col = c.getColumnIndex("mime_type");
                            mime = c.getString(col);
                        }
                        c.close();
                    }
                    if (mime == null || mime.length() == 0) {
                        mime = "*/*";
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(uri, mime);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, getString(R.string.downloads_err_no_app), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                return;
            }
            // Accessibility-guide result: a refusal calls finish but still falls through to the
            // data-saver and alarm checks.
            case 8: {
                if (RESULT_OK != resultCode) {
                    super.finish();
                }
                if (DeviceUtils.isBackgroundDataRestricted(getApplicationContext())) {
                    startDataSaverGuide();
                    return;
                }
                if (!DeviceUtils.canScheduleExactAlarms(getApplicationContext())) {
                    startAlarmGuide();
                    return;
                } else {
                    return;
                }
            }
            case 6: {
                if (filePathCallback == null)
                    return;
                Uri result = null;
                if (data != null && RESULT_OK == resultCode)
                    result = data.getData();
                // The callback gets null when the chooser was cancelled, and is cleared so the
                // next chooser can set its own.
                filePathCallback.onReceiveValue(result);
                filePathCallback = null;
                return;
            }
            // Data-saver-guide result: a refusal finishes the activity, otherwise the alarm guide
            // follows if exact alarms are not allowed.
            case 7: {
                if (RESULT_OK != resultCode) {
                    super.finish();
                    return;
                }
                if (!DeviceUtils.canScheduleExactAlarms(getApplicationContext())) {
                    startAlarmGuide();
                    return;
                } else {
                    return;
                }
            }
            // Settings may have changed the orientation preference, so it is applied again.
            case 3: {
                FamilySmile.applyOrientation(this);
                return;
            }
            // Alarm-guide result, the last step of the chain: only a refusal has an effect,
            // finishing the activity.
            case 11: {
                if (RESULT_OK != resultCode) {
                    super.finish();
                    return;
                }
                return;
            }
        }
    }

    /**
     * Back is used in order: close the window list, then leave fullscreen video, then go back in
     * history, then close a child window. If none applies, the app moves to the background instead
     * of finishing.
     */
    @Override
    public final void onBackPressed() {
        BrowserWindow windowView;
        if (this.overlayShown) {
            showPage();
        } else if (this.customView != null) {
            windowView = this.tabs.getActiveWindow();
            if (windowView != null) {
                windowView.hideCustomView();
            }
        } else {
            final BrowserWindow activeWindow = this.tabs.getActiveWindow();
            if (activeWindow == null) {
                super.onBackPressed();
            } else {
                final int windowIndex = this.tabs.indexOf(activeWindow);
                final WebView webView = activeWindow.getWebView();
                if (webView == null) {
                    super.onBackPressed();
                } else {
                    // getBackOffset skips block pages, so back never lands on the block page
                    // again.
                    int offset = this.getBackOffset(webView);
                    if (offset < 0) {
                        webView.goBackOrForward(offset);
                    } else {
                        // A window opened from another one is closed and its parent selected; on
                        // tablets the strip is updated the same way.
                        windowView = activeWindow.getParent();
                        if (windowView != null) {
                            final int parentIndex = this.tabs.indexOf(windowView);
                            this.selectTab(parentIndex);
                            if (DeviceUtils.isTablet(getApplicationContext())) {
                                this.tabStrip.removeTab(windowIndex);
                                this.tabStrip.selectTab(parentIndex);
                                this.updateNavButtons();
                            }
                            this.tabs.removeWindow(windowIndex);
                        } else {
                            // A popup window with others still open is removed before the task
                            // goes to the background.
                            if (activeWindow.isPopup() && 1 < this.tabs.getCount()) {
                                this.setContentOverlay(null);
                                if (DeviceUtils.isTablet(getApplicationContext())) {
                                    this.tabStrip.removeTab(windowIndex);
                                    this.tabStrip.selectTab(windowIndex - 1);
                                }
                                this.tabs.removeWindow(windowIndex);
                            }
                            try {
                                this.getFamilySmile().showPrompt(true);
                            } catch (IllegalStateException e) {
                            }
                            // moveTaskToBack keeps the activity and its tabs alive; the prompt
                            // shown just before may throw IllegalStateException, which is ignored.
                            this.moveTaskToBack(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the UI for phone or tablet and registers receivers and the preferences listener. It
     * then resumes the setup chain at its first unmet step, or opens the browser and the first
     * missing guide. Last come the download-service restore, the one-time default bookmarks and
     * the one-time ServiceLauncher start.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The keyboard stays closed when the window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.main);
        tabs = new BrowserWindowManager(this);
        handler = new MainActivityHandler(this);
        if (!DeviceUtils.isTablet(getApplicationContext())) {
            // Phones use a SearchView as the address bar; its inner views are looked up by the
            // platform's android:id names so they can be restyled.
            findViewById(R.id.locationbar).setOnTouchListener(new AddressBarTouchListener(this));
            registerForContextMenu(findViewById(R.id.locationbar));
            ((ImageButton) findViewById(R.id.action_button_overflow)).setOnClickListener(new MainToolbarClickListener(this, 0));
            ((ImageButton) findViewById(R.id.action_button_windowlist)).setOnClickListener(new ActionClickListener(this, 1));
            final SearchView searchView = (SearchView) findViewById(R.id.searchView);
            final ImageView searchButton = (ImageView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null));
            searchButton.setVisibility(View.GONE);
            final ImageView searchIcon = (ImageView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null));
            searchIcon.setImageResource(R.drawable.icon);
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchIcon.getLayoutParams();
            params.setMargins((int) getResources().getDimension(R.dimen.icon_image_marginLeft), (int) getResources().getDimension(R.dimen.icon_image_marginTop), (int) getResources().getDimension(R.dimen.icon_image_marginRight), (int) getResources().getDimension(R.dimen.icon_image_marginBottom));
            params.height = (int) getResources().getDimension(R.dimen.icon_image_height);
            params.width = (int) getResources().getDimension(R.dimen.icon_image_width);
            final EditText searchText = (EditText) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
            searchText.setHint(R.string.location_hint);
            searchText.setTextSize(0, ((TextView) findViewById(R.id.text_url)).getTextSize());
            searchText.setTextColor(getResources().getColor(R.color.black));
            searchView.setOnQueryTextFocusChangeListener(new SearchBarFocusListener(this));
            searchView.setOnQueryTextListener(new SearchQueryListener(this));
        } else {
            final EditText urlEdit = (EditText) findViewById(R.id.text_url);
            urlEdit.setOnKeyListener(new UrlBarKeyListener(this, urlEdit));
            urlEdit.setOnFocusChangeListener(new KeyboardHideFocusListener(this, urlEdit));
            actionBar = getActionBar();
            tabStrip = new TabController(this, actionBar);
            if (DeviceUtils.isTablet(getApplicationContext())) {
                ((ImageView) findViewById(R.id.btn_back)).setImageResource(R.drawable.ic_menu_prev);
                findViewById(R.id.btn_back).setOnClickListener(new NavigationClickListener(this, 0));
                ((ImageView) findViewById(R.id.btn_forward)).setImageResource(R.drawable.ic_menu_forward);
                findViewById(R.id.btn_forward).setOnClickListener(new MainToolbarClickListener(this, 1));
                ((ImageView) findViewById(R.id.btn_refresh)).setImageResource(R.drawable.ic_menu_refresh);
                findViewById(R.id.btn_refresh).setOnClickListener(new ActionClickListener(this, 2));
                ((ImageView) findViewById(R.id.btn_stop)).setImageResource(R.drawable.ic_menu_stop);
                findViewById(R.id.btn_stop).setOnClickListener(new NavigationClickListener(this, 1));
                ((ImageView) findViewById(R.id.btn_bookmark)).setImageResource(R.drawable.ic_menu_bookmarks);
                findViewById(R.id.btn_bookmark).setOnClickListener(new MainToolbarClickListener(this, 2));
            }
        }
        // Before Jelly Bean MR2 the WebView icon database must be opened on a private directory;
        // later versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        } else {
            final WebIconDatabase webIconDatabase = WebIconDatabase.getInstance();
            webIconDatabase.open(getDir("icons", MODE_PRIVATE).getPath());
        }
        // The network state is read before any tab is opened so the first loads see the right
        // value.
        updateNetworkState();
        this.networkReceiver = new ConnectivityReceiver(this);
        IdleManager.initialize(this);
        this.stateReceiver = new NetworkShutdownReceiver(this);
        // From Tiramisu on the receiver is registered as not exported, so only broadcasts the
        // system sends to this app reach it.
        if (DeviceUtils.isAtLeastTiramisu()) {
            registerReceiver(this.stateReceiver, this.stateReceiver.filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.stateReceiver, this.stateReceiver.filter);
        }
        final AppPreferences preferences = AppPreferences.requireInstance();
        preferences.addListener(this);
        // notifyListeners calls onPrefsChanged at once, which sets suppressRestore before the
        // restore decision below reads it.
        preferences.notifyListeners();
        boolean shouldRefreshTabUi = true;
        // permFlg records privacy-policy acceptance; without it a blank tab opens under the policy
        // screen.
        if (!DeviceUtils.getPreferences(getFamilySmile().getApplicationContext(), "SHARED_PREFS_PERMISSION").getBoolean("permFlg", false)) {
            openBlankTab();
            startPrivacyPolicy();
        } else if (!hasPhonePermission()) {
            if (!this.permissionRequestPending) {
                openBlankTab();
                requestPhonePermission();
            }
        } else if (getFamilySmile().isNotificationRequested() && !DeviceUtils.hasNotificationPermission(this)) {
            if (!this.permissionRequestPending) {
                openBlankTab();
                requestNotificationPermission();
            }
        } else if (SettingsStore.requireInstance().isKeyMissing()) {
            SettingsStore.requireInstance().disableTemplic();
            getFamilySmile().setSessionStarted(false);
            openInNewWindow(buildLicenseUrl(), false, false);
        } else if (!isDeviceAdminActive()) {
            requestDeviceAdmin();
        } else {
            FamilySmile.applyOrientation(this);
            // A fresh start, or one with suppressRestore set, gets one tab; an external intent
            // wins over the homepage.
            if (savedInstanceState == null || this.suppressRestore) {
                openBlankTab();
                selectTab(0);
                if (!handleExternalIntent(getIntent())) {
                    openUrl(AppPreferences.requireInstance().getHomepage(), true, false);
                }
            } else if (!DeviceUtils.isStateRestoreDisabled()) {
                if (tabs.restoreState(savedInstanceState)) {
                    selectTab(tabs.getActiveIndex());
                    if (DeviceUtils.isTablet(getApplicationContext())) {
                        this.tabStrip.selectTab(tabs.getActiveIndex());
                    }
                    // Restored tabs are already selected in the strip, so refreshTabUi must not
                    // add another tab.
                    shouldRefreshTabUi = false;
                } else {
                    openBlankTab();
                    selectTab(0);
                }
            } else {
                openBlankTab();
                selectTab(0);
                if (!handleExternalIntent(getIntent())) {
                    openUrl(AppPreferences.requireInstance().getHomepage(), true, false);
                }
            }
            // Only the first missing guide starts here; later ones are started from the guides'
            // results.
            if (DeviceUtils.isAccessibilityServiceDisabled(getApplicationContext(), getPackageName())) {
                startAccessibilityGuide();
            } else if (DeviceUtils.isBackgroundDataRestricted(getApplicationContext())) {
                startDataSaverGuide();
            } else if (!DeviceUtils.canScheduleExactAlarms(getApplicationContext())) {
                startAlarmGuide();
            }
        }
        if (shouldRefreshTabUi) {
            refreshTabUi();
        }
        if (DeviceUtils.isTablet(getApplicationContext())) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

        // The "restore" action lets the download service pick up downloads from a previous run.
        Intent srv = new Intent(getApplicationContext(), DownloadsServiceV11.class);
        srv.putExtra("action", "restore");
        startService(srv);

        // The two default bookmarks are added only while convert_bookmarks is false, then the flag
        // is set.
        if (!DeviceUtils.getDefaultPreferences(getApplicationContext()).getBoolean("convert_bookmarks", false)) {
            BookmarkDatabase.appendBookmark(getContentResolver(), 1, 0, getString(R.string.portal_site_title), "http://www.isp.example/");
            BookmarkDatabase.appendBookmark(getContentResolver(), 1, 0, getString(R.string.support_site_title), "https://www.isp.example/mobile/support/");
            setBookmarksConverted(true);
        }

        updateRegAdminViews();
        updateDeviceAdminButton();
        ((TextView) findViewById(R.id.text_reg_admin)).setOnClickListener(new NavigationClickListener(this, 2));

        final SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // ServiceLauncher starts once per stored flag; the flag is committed even when the start
        // failed, which is only logged.
        if (!preferences2.getBoolean("first_get_all_rule_after_reboot", false)) {
            final ServiceLauncher serviceLauncher = ServiceLauncher.initInstance(this);
            if (!serviceLauncher.startService()) {
                Log.w("NS_FamilySmile", "Unable to start authentication.");
            }
            final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit();
            edit.putBoolean("first_get_all_rule_after_reboot", true);
            edit.commit();
        }
        findViewById(R.id.text_device_admin).setOnClickListener(new MainToolbarClickListener(this, 3));
    }

    /**
     * No context menu is built before setup is complete. The location bar, a LinearLayout, gets
     * copy and share on phones; WebView hits get entries for their type.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        if (!hasPhonePermission() || SettingsStore.requireInstance().isKeyMissing() || !isDeviceAdminActive()) {
            return;
        }

        final MenuInflater inflater = getMenuInflater();

        // Only the location bar is registered as a LinearLayout here; on tablets it gets no menu.
        if (v instanceof LinearLayout) {
            if (!DeviceUtils.isTablet(getApplicationContext())) {
                inflater.inflate(R.menu.location_context, menu);
                menu.findItem(R.id.location_menu_share).setVisible(FamilySmile.canHandleShare(getApplicationContext()));
            }
        } else {
            if (!(v instanceof WebView))
                return;

            final WebView vWebView = (WebView) v;
            final WebView.HitTestResult result = vWebView.getHitTestResult();
            if (null == result) {
                return;
            }
            final int type = result.getType();
            // Edit-text and unknown hits get no menu.
            if (WebView.HitTestResult.EDIT_TEXT_TYPE == type || type == WebView.HitTestResult.UNKNOWN_TYPE) {
                return;
            }
            // The header shows the hit's extra, such as the number, address or link.
            inflater.inflate(R.menu.main_context, menu);
            menu.setHeaderTitle(result.getExtra());
            switch (type) {
                case WebView.HitTestResult.PHONE_TYPE: {
                    menu.setGroupVisible(R.id.menugroup_phone, true);
                    final Intent intentPhone = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + result.getExtra()));
                    intentPhone.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    // Launches from these menu items get NEW_TASK only where DeviceUtils
                    // asks for it.
                    if (DeviceUtils.needsNewTaskFlag()) {
                        intentPhone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    menu.findItem(R.id.menu_phone_dial).setIntent(intentPhone);
                    final Intent intentContact = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    intentContact.putExtra("phone", Uri.decode(result.getExtra()));
                    intentContact.setType("vnd.android.cursor.item/contact");
                    intentContact.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    if (DeviceUtils.needsNewTaskFlag()) {
                        intentContact.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    menu.findItem(R.id.menu_phone_add).setIntent(intentContact);
                    final MenuItem phoneItemCopy = menu.findItem(R.id.menu_phone_copy);
                    phoneItemCopy.setOnMenuItemClickListener(new CopyLinkMenuListener(this, result));
                    return;
                }
                case WebView.HitTestResult.EMAIL_TYPE: {
                    menu.setGroupVisible(R.id.menugroup_mail, true);
                    final Intent intentMail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + result.getExtra()));
                    intentMail.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    if (DeviceUtils.needsNewTaskFlag()) {
                        intentMail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    menu.findItem(R.id.menu_mail_send).setIntent(intentMail);
                    final MenuItem mailItemCopy = menu.findItem(R.id.menu_mail_copy);
                    mailItemCopy.setOnMenuItemClickListener(new ContextMenuOpenListener(this, result, 1));
                    return;
                }
                case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
                    menu.setGroupVisible(R.id.menugroup_anchor, true);
                    MenuItem optionalItem;
                    boolean visible;
                    if (DeviceUtils.isTablet(getApplicationContext())) {
                        optionalItem = menu.findItem(R.id.menu_anchor_open_new_tab);
                        visible = !this.tabs.isFull();
                    } else {
                        menu.findItem(R.id.menu_anchor_open_new).setVisible(!this.tabs.isFull());
                        optionalItem = menu.findItem(R.id.menu_anchor_share);
                        visible = FamilySmile.canHandleShare(this.getApplicationContext());
                    }
                    optionalItem.setVisible(visible);
                    if (WebView.HitTestResult.SRC_ANCHOR_TYPE == result.getType()) {
                        return;
                    }
                }
                // an image link also gets the image entries
                case WebView.HitTestResult.IMAGE_TYPE: {
                    menu.setGroupVisible(R.id.menugroup_image, true);
                    final MenuItem saveItem = menu.findItem(R.id.menu_image_save);
                    saveItem.setOnMenuItemClickListener(new OpenLinkMenuListener(this, result));
                    final MenuItem viewItem = menu.findItem(R.id.menu_image_view);
                    viewItem.setOnMenuItemClickListener(new ContextMenuOpenListener(this, result, 0));
                    return;
                }
            }
        }
    }

    /**
     * On phones no menu is shown before setup is complete or while the window list is open.
     * Tablets always inflate it, and onPrepareOptionsMenu disables the items instead.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        if (!DeviceUtils.isTablet(getApplicationContext())) {
            if (!hasPhonePermission() || SettingsStore.requireInstance().isKeyMissing() || !isDeviceAdminActive() || this.overlayShown) {
                return false;
            }
        }
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The state receiver, listener and windows are released in reverse order of onCreate.
     */
    @Override
    protected final void onDestroy() {
        super.onDestroy();
        AppPreferences.requireInstance().removeListener(this);
        unregisterReceiver(this.stateReceiver);
        // IdleManager may not have been initialized, and then release throws
        // IllegalStateException, which is ignored.
        try {
            IdleManager.getInstance().release();
        } catch (IllegalStateException e) {
        }
        this.tabs.destroyAll();
        // The icon database is closed only on versions where onCreate opened it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        WebIconDatabase.getInstance().close();
    }

    /**
     * Handles intents delivered to the running activity. Term intents come first, then setup
     * gating, then app-specific actions, and anything else is treated as an external intent.
     */
    @Override
    protected final void onNewIntent(Intent intent) {
        final String action = intent.getAction();
        // A custom-scheme intent is handled only while no license key is stored; once one exists
        // it is ignored entirely.
        if (Intent.ACTION_VIEW.equals(action) && "familysmilemvno".equals(intent.getScheme())) {
            if (!SettingsStore.requireInstance().isKeyMissing()) {
                return;
            }
            handleTermIntent(intent);
        }
        // The remaining actions need a license key and device admin.
        if (SettingsStore.requireInstance().isKeyMissing() || !isDeviceAdminActive()) {
            return;
        }
        // While a phone permission request is open, the intent only marks resumeAfterPermission
        // and is not handled.
        if (!hasPhonePermission()) {
            if (!this.permissionRequestPending) {
                requestPhonePermission();
            } else {
                this.resumeAfterPermission = true;
            }
            return;
        }
        int flags = intent.getFlags();
        // Relaunches from recents repeat an old intent, so they are ignored.
        if ((Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY & flags) != 0) {
            return;
        }
        // RESET, sent by startReset, runs ResetTask unless the task was merely brought to front.
        if ("com.lanretix.familysmile.mvno.RESET".equals(action) && (flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
            new ResetTask(this).execute(new Void[0]);
        } else if ("com.lanretix.familysmile.mvno.ISSUBSCRIBER".equals(action)) {
            final String sequence = intent.getStringExtra("sequence");
            showAuthentication(SettingsStore.requireInstance().getAffiliateKey(), sequence, false, true);
        } else if ("com.lanretix.familysmile.mvno.NEW_WINDOW".equals(action)) {
            Uri data = intent.getData();
            String url = data == null ? null : stripAppScheme(data.toString());
            if (url != null) {
                // For filterable URLs an existing filterable, non-login tab is selected instead.
                // If the active tab already shows such a page, nothing happens.
                if (getFamilySmile().isFilterableUrl(url)) {
                    final String windowUrl = tabs.getActiveWebView().getUrl();
                    if (!getFamilySmile().isFilterableUrl(windowUrl) || getFamilySmile().isLoginPath(windowUrl)) {
                        int index = 0;
                        while (index < tabs.getCount()) {
                            BrowserWindow walk = tabs.getWindow(index);
                            String windowUrl2 = walk.getWebView().getUrl();
                            if (getFamilySmile().isFilterableUrl(windowUrl2) && !getFamilySmile().isLoginPath(windowUrl2)) {
                                selectTab(index);
                                if (DeviceUtils.isTablet(getApplicationContext())) {
                                    tabStrip.selectTab(index);
                                    updateNavButtons();
                                }
                                return;
                            }
                            ++index;
                        }
                    } else {
                        return;
                    }
                }
                if (tabs.isFull()) {
                    openUrl(url, false, false);
                } else {
                    openInNewWindow(url, false, false);
                    refreshTabUi();
                }
            }
        } else if (Intent.ACTION_MAIN.equals(action)) {
            return;
        } else {
            ((SearchManager) getSystemService(SEARCH_SERVICE)).stopSearch();
            // A consumed external intent cancels a pending homepage reload, so onResume does not
            // replace the page just opened.
            if (handleExternalIntent(intent)) {
                reloadPending = false;
            }
        }
    }

    /**
     * Menu items map to tabs, navigation, downloads, settings, bookmarks, share and registration;
     * debug items are consumed without effect.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {

        String url = "";
        switch (menuItem.getItemId()) {
            // Only tablets check for a free slot here; on phones openInNewWindow does nothing when
            // addWindow returns a negative index.
            case R.id.menu_new: {
                boolean shouldRefreshTabUi = false;
                if (DeviceUtils.isTablet(getApplicationContext())) {
                    if (this.tabs.isFull()) {
                        Toast.makeText(getApplicationContext(), R.string.err_tab_max, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    openNewTab(AppPreferences.requireInstance().getHomepage());
                    shouldRefreshTabUi = true;
                } else {
                    openNewTab(AppPreferences.requireInstance().getHomepage());
                }
                if (shouldRefreshTabUi) {
                    refreshTabUi();
                }
                return true;
            }
            case R.id.menu_forward: {
                final WebView webView = this.tabs.getActiveWebView();
                if (webView != null) {
                    final int forwardTabs = this.getForwardSteps(webView);
                    if (forwardTabs > 0) {
                        webView.goBackOrForward(forwardTabs);
                    }
                }
                return true;
            }
            case R.id.menu_downloads: {
                if (DeviceUtils.isAtLeastQ()) {
                    this.openDownloads();
                    return true;
                }
                // Before Q the app's own downloads list opens with request code 2.
                Intent downloadsIntent = new Intent(this, DownloadsActivityV11.class);
                downloadsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                this.startActivityForResult(downloadsIntent, 2);
                return true;
            }
            case R.id.menu_preferences: {
                final Intent settingsIntent = new Intent(this, SettingsActivity.class);
                WebView webView = this.tabs.getActiveWebView();
                if (webView != null) {
                    url = webView.getUrl();
                }
                settingsIntent.putExtra("url", url);
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                // Request code 3 makes onActivityResult apply the orientation again when settings
                // close.
                this.startActivityForResult(settingsIntent, 3);
                return true;
            }
            case R.id.menu_add_bookmark: {
                WebView webView = this.tabs.getActiveWebView();
                final String urlToAdd = (webView == null) ? "" : webView.getUrl();
                final String titleToAdd = (webView != null) ? webView.getTitle() : "";
                FamilySmile.openAddBookmark(this, urlToAdd, titleToAdd);
                return true;
            }
            case R.id.menu_bookmarks: {
                final WebView currentWebView = this.tabs.getActiveWebView();
                final Intent bookmarksIntent = new Intent(this, BookmarksActivity.class);
                bookmarksIntent.putExtra("title", (currentWebView == null) ? "" : currentWebView.getTitle());
                bookmarksIntent.putExtra("url", currentWebView == null ? "" : currentWebView.getUrl());
                bookmarksIntent.putExtra("can_create_new", !this.tabs.isFull());
                // The current favicon goes to the bookmarks screen as PNG bytes at quality 100.
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (currentWebView != null && currentWebView.getFavicon() != null) {
                    currentWebView.getFavicon().compress(Bitmap.CompressFormat.PNG, 100, stream);
                    bookmarksIntent.putExtra("favicon", stream.toByteArray());
                }
                bookmarksIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                this.startActivityForResult(bookmarksIntent, 1);
                return true;
            }
            // The debug items are hidden by updateOptionsMenu and do nothing when selected.
            case R.id.menu_debug_auth: {
                return true;
            }
            case R.id.menu_debug_clear_form: {
                return true;
            }
            case R.id.menu_debug_clear_http_auth: {
                return true;
            }
            case R.id.menu_debug_clear_username: {
                return true;
            }
            case R.id.menu_debug_info: {
                return true;
            }
            case R.id.menu_share: {
                WebView shareWebView = this.tabs.getActiveWebView();
                final String url2 = (shareWebView == null) ? "" : shareWebView.getUrl();
                final String title = (shareWebView == null) ? "" : shareWebView.getTitle();
                FamilySmile.shareText(this, url2, title);
                return true;
            }
            // Registration goes back through onNewIntent as an ISSUBSCRIBER action, like any
            // external request.
            case R.id.menu_regist_member: {
                final Intent registerIntent = new Intent("com.lanretix.familysmile.mvno.ISSUBSCRIBER", null, this.getApplicationContext(), MainActivity.class);
                registerIntent.putExtra("sequence", "regist_start");
                this.startActivity(registerIntent);
                return true;
            }
            case R.id.menu_stop: {
                this.stopPageLoad();
                return true;
            }
            case R.id.menu_refresh:
            case R.id.btn_refresh: {
                this.reloadPage();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
        }
    }

    /**
     * Leaves fullscreen video, stops legacy cookie sync and pauses WebView timers, which are
     * shared by all WebViews in the process. It also stops connectivity updates and cancels
     * dialogs that hold a pending request.
     */
    @Override
    protected final void onPause() {
        super.onPause();
        if (this.customView != null) {
            final BrowserWindow windowView = this.tabs.getActiveWindow();
            if (windowView != null) {
                windowView.hideCustomView();
            }
        }
        if (!DeviceUtils.isAtLeastQ()) {
            CookieSyncManager.getInstance().stopSync();
        }
        final WebView vWebView = this.tabs.getActiveWebView();
        if (vWebView != null) {
            vWebView.pauseTimers();
            vWebView.onPause();
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which is ignored here.
        try {
            unregisterReceiver(this.networkReceiver);
        } catch (IllegalArgumentException e) {
        }
        // Cancelling the auth dialog runs its cancel listener, so the pending HTTP auth request is
        // answered.
        if (this.httpAuthDialog != null && this.httpAuthDialog.isShowing()) {
            this.httpAuthDialog.cancel();
        }
        if (this.pauseDialog != null && this.pauseDialog.isShowing()) {
            this.pauseDialog.cancel();
        }
    }

    /**
     * Phones return false before setup or while the window list is open, so no menu opens. Tablets
     * keep the menu and enable or disable every item instead.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {

        if (!DeviceUtils.isTablet(getApplicationContext())) {
            if (!hasPhonePermission() || SettingsStore.requireInstance().isKeyMissing() || !isDeviceAdminActive() || this.overlayShown) {
                return false;
            }
            final SearchView searchView = (SearchView) findViewById(R.id.searchView);
            // Clearing focus from the address bar keeps its keyboard from staying open under the
            // menu.
            if (searchView != null && searchView.isShown()) {
                searchView.clearFocus();
            }
        } else {
            for (int i = 0; i < menu.size(); i++) {
                if (!hasPhonePermission() || SettingsStore.requireInstance().isKeyMissing() || !isDeviceAdminActive()) {
                    menu.getItem(i).setEnabled(false);
                } else {
                    menu.getItem(i).setEnabled(true);
                }
            }
        }
        // Stored so updateStopRefreshMenu can update this menu later during loads.
        this.optionsMenu = menu;
        this.updateOptionsMenu(menu);
        return true;
    }

    /**
     * Request 1 is the phone permission, 2 storage and 3 notifications. Grants continue the setup
     * chain or the pending download; denials and the storage grant end in a non-cancelable dialog
     * built at the end.
     */
    @Override
    public final void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults) {
        boolean permissionDenied = false;
        String title;
        int msg;
        DialogInterface.OnClickListener listener;
        switch (requestId) {
            case 1: {
                this.permissionRequestPending = false;
                // An empty result means the request was interrupted; it is asked again only when
                // onNewIntent marked resumeAfterPermission.
                if (grantResults == null || grantResults.length == 0) {
                    if (this.resumeAfterPermission) {
                        this.requestPhonePermission();
                        this.resumeAfterPermission = false;
                    }
                    return;
                }
                this.resumeAfterPermission = false;
                // A denial gets a dialog whose listener is ExitDialogListener with code 0.
                if (PackageManager.PERMISSION_GRANTED != grantResults[0]) {
                    title = this.getString(R.string.permissions_denied_dialog_title);
                    msg = R.string.permissions_denied_dialog_message;
                    listener = new ExitDialogListener(this, 0);
                } else {
                    // A grant continues the chain in fixed order: notification permission, license
                    // page, device admin, then the three guides, and finally the homepage.
                    if (this.getFamilySmile().isNotificationRequested() && !DeviceUtils.hasNotificationPermission(this)) {
                        this.requestNotificationPermission();
                        return;
                    }
                    if (SettingsStore.requireInstance().isKeyMissing()) {
                        if (DeviceUtils.isTablet(getApplicationContext())) {
                            this.actionBar.hide();
                        }
                        this.getFamilySmile().setSessionStarted(false);
                        this.openUrl(this.buildLicenseUrl(), false, true);
                        return;
                    }
                    if (!this.isDeviceAdminActive()) {
                        this.requestDeviceAdmin();
                        return;
                    }
                    if (DeviceUtils.isAccessibilityServiceDisabled(getApplicationContext(), this.getPackageName())) {
                        this.startAccessibilityGuide();
                        return;
                    }
                    if (DeviceUtils.isBackgroundDataRestricted(this.getApplicationContext())) {
                        this.startDataSaverGuide();
                        return;
                    }
                    if (!DeviceUtils.canScheduleExactAlarms(getApplicationContext())) {
                        this.startAlarmGuide();
                        return;
                    }
                    if (DeviceUtils.isTablet(getApplicationContext())) {
                        this.actionBar.show();
                    }
                    this.openUrl(AppPreferences.requireInstance().getHomepage(), true, true);
                    return;
                }
                break;
            }
            // Storage result: without pendingDownload there is nothing to resume, so no dialog is
            // shown.
            case 2: {
                if (grantResults == null || grantResults.length == 0)
                    return;
                // A denial gets MoveToBackDialogListener and a grant ExitDialogListener with code
                // 1.
                if (this.pendingDownload == null)
                    return;
                if (PackageManager.PERMISSION_GRANTED != grantResults[0]) {
                    permissionDenied = true;
                }
                if (permissionDenied) {
                    title = this.getString(R.string.permissions_denied_dialog_title);
                    msg = R.string.permissions_denied_dialog_message;
                    listener = new MoveToBackDialogListener(this, 0);
                } else {
                    title = this.getString(R.string.permissions_allowed_dialog_title_storage);
                    msg = R.string.permissions_allowed_dialog_message_storage;
                    listener = new ExitDialogListener(this, 1);
                }
                break;
            }
            // Notification result: an empty result asks again, a grant continues the chain like
            // the phone-permission grant, and a denial gets ConfirmDialogListener with code 0.
            case 3: {
                this.permissionRequestPending = false;
                if (grantResults == null || grantResults.length == 0) {
                    this.requestNotificationPermission();
                    return;
                }
                if (PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    if (SettingsStore.requireInstance().isKeyMissing()) {
                        if (DeviceUtils.isTablet(getApplicationContext())) {
                            this.actionBar.hide();
                        }
                        this.getFamilySmile().setSessionStarted(false);
                        this.openUrl(this.buildLicenseUrl(), false, true);
                        return;
                    }
                    if (!this.isDeviceAdminActive()) {
                        this.requestDeviceAdmin();
                        return;
                    }
                    if (DeviceUtils.isAccessibilityServiceDisabled(getApplicationContext(), this.getPackageName())) {
                        this.startAccessibilityGuide();
                        return;
                    }
                    if (DeviceUtils.isBackgroundDataRestricted(this.getApplicationContext())) {
                        this.startDataSaverGuide();
                        return;
                    }
                    if (!DeviceUtils.canScheduleExactAlarms(getApplicationContext())) {
                        this.startAlarmGuide();
                        return;
                    }
                    if (DeviceUtils.isTablet(getApplicationContext())) {
                        this.actionBar.show();
                    }
                    this.openUrl(AppPreferences.requireInstance().getHomepage(), true, true);
                    return;
                }
                title = this.getString(R.string.permissions_denied_dialog_title);
                msg = R.string.permissions_denied_dialog_message;
                listener = new ConfirmDialogListener(this, 0);
                break;
            }
            default: {
                return;
            }
        }
        // setCancelable(false) means the dialog can only be left through OK and its listener; it
        // is kept so the next request can dismiss it.
        permissionDialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, listener).show();
    }

    /**
     * Returning from another task re-runs the setup chain. The requested flags keep the privacy
     * policy and device admin screens from being stacked twice. Early returns skip clearPrompt at
     * the end.
     */
    @Override
    protected final void onRestart() {
        super.onRestart();
        if (this.isFinishing()) {
            return;
        }
        if (!DeviceUtils.getPreferences(this.getFamilySmile().getApplicationContext(), "SHARED_PREFS_PERMISSION").getBoolean("permFlg", false)) {
            if (!this.privacyPolicyRequested) {
                this.startPrivacyPolicy();
                return;
            }
        } else if (!this.hasPhonePermission()) {
            if (!this.permissionRequestPending) {
                this.requestPhonePermission();
            }
        } else if (SettingsStore.requireInstance().isKeyMissing()) {
            if (this.findViewById(R.id.layout_auth) != null) {
                this.openHomeUrl(this.buildLicenseUrl(), false);
            }
        } else if (!this.isDeviceAdminActive()) {
            if (!this.deviceAdminRequested) {
                this.requestDeviceAdmin();
                return;
            }
        } else {
            if (DeviceUtils.isAccessibilityServiceDisabled(this.getApplicationContext(), this.getPackageName())) {
                this.startAccessibilityGuide();
                return;
            }
            if (DeviceUtils.isBackgroundDataRestricted(this.getApplicationContext())) {
                this.startDataSaverGuide();
                return;
            }
            if (!DeviceUtils.canScheduleExactAlarms(this.getApplicationContext())) {
                this.startAlarmGuide();
                return;
            }
            // When the prompt was shown and the content frame is empty, selecting the active tab
            // again puts its WebView back.
            if (this.getFamilySmile().isPromptShown() && ((FrameLayout) this.findViewById(R.id.content)).getChildCount() == 0) {
                this.selectTab(this.tabs.getActiveIndex());
            }
        }
        this.getFamilySmile().clearPrompt();
    }

    /**
     * Handles a custom-scheme launch intent, resumes cookie sync, WebView timers and the
     * connectivity receiver, and after setup may reload the homepage. For a custom-scheme intent
     * while a license key exists it returns before all of that.
     */
    @Override
    protected final void onResume() {
        super.onResume();
        final Intent intent = this.getIntent();
        // handleTermIntent clears the intent data, so the same launch intent is not handled again
        // on the next resume.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && "familysmilemvno".equals(intent.getScheme())) {
            if (!SettingsStore.requireInstance().isKeyMissing()) {
                return;
            }
            this.handleTermIntent(intent);
        }
        if (!DeviceUtils.isAtLeastQ()) {
            CookieSyncManager.getInstance().startSync();
        }
        // resumeTimers matches pauseTimers in onPause.
        final WebView vWebView = this.tabs.getActiveWebView();
        if (vWebView != null) {
            vWebView.resumeTimers();
            vWebView.onResume();
        }
        this.updateNetworkState();
        // Registered as not exported from Tiramisu on, matching the state receiver in onCreate.
        if (DeviceUtils.isAtLeastTiramisu()) {
            this.registerReceiver(this.networkReceiver, this.networkReceiver.filter, RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.networkReceiver, this.networkReceiver.filter);
        }
        if (this.hasPhonePermission() && !SettingsStore.requireInstance().isKeyMissing() && this.isDeviceAdminActive()) {
            // Settings changed during authentication are applied to every tab before the flag is
            // cleared.
            if (((FamilySmile) this.getApplication()).isAuthPending()) {
                for (int i = 0; i < this.tabs.getCount(); ++i) {
                    this.tabs.getWindow(i).applySettings();
                }
                ((FamilySmile) this.getApplication()).clearAuthPending();
            }
            // This reads as (not deferred and reloadPending) or homeReloadPending: a wipe from
            // leaveIfBackgrounded can be deferred by IdleManager, a closed blocked tab cannot.
            if (!IdleManager.initialize(this).isDeferred() && this.reloadPending || this.homeReloadPending) {
                this.openUrl(AppPreferences.requireInstance().getHomepage(), true, true);
            }
            this.reloadPending = false;
            this.homeReloadPending = false;
        }
        // Reached on every resume that passes the term-intent check, whether or not setup is
        // complete.
        IdleManager.initialize(this).onDialogClosed();
        this.updateRegAdminViews();
        this.updateDeviceAdminButton();
    }

    /**
     * During a block period it stops the current load, posts the period to the block page URL and
     * returns true. Otherwise it returns false and the caller loads normally. With start week 1,
     * hour 9 and end week 1, hour 17 the body is fromweek=1&fromhour=9&toweek=1&tohour=17.
     */
    final boolean postPendingRequest(WebView targetWindow) {
        final Pair blockingRange = this.getFamilySmile().getBrowserBlockPeriod();
        if ((Boolean) blockingRange.first) {
            String postParams;
            // When start and end match in both week and hour, the body is empty.
            if (((TimeBlockRange) blockingRange.second).startWeek == ((TimeBlockRange) blockingRange.second).endWeek &&
                    ((TimeBlockRange) blockingRange.second).startHour == ((TimeBlockRange) blockingRange.second).endHour) {
                postParams = "";
            } else {
                postParams = "fromweek=" + ((TimeBlockRange) blockingRange.second).startWeek + "&fromhour=" + ((TimeBlockRange) blockingRange.second).startHour + "&toweek=" + ((TimeBlockRange) blockingRange.second).endWeek + "&tohour=" + ((TimeBlockRange) blockingRange.second).endHour;
            }
            targetWindow.stopLoading();
            targetWindow.postUrl(((FamilySmile) getApplication()).getBlockvUrl(), postParams.getBytes());
            return true;
        }
        return false;
    }

    /**
     * The license input page is reachable only while no license key is stored.
     */
    private static boolean canNavigateTo(String url) {
        return SettingsStore.requireInstance().isKeyMissing() || !url.startsWith("https://portal.example/login/mobile/licenseInput.php");
    }

    /**
     * True when this app's FSDeviceAdminReceiver is an active device admin; requestDeviceAdmin
     * asks for the same component.
     */
    final boolean isDeviceAdminActive() {
        return ((DevicePolicyManager) this.getSystemService(DEVICE_POLICY_SERVICE)).isAdminActive(new ComponentName(this, FSDeviceAdminReceiver.class));
    }

    /**
     * The permission checked here must match the one asked for in requestPhonePermission. Both
     * switch on isAtLeastR.
     */
    final boolean hasPhonePermission() {
        boolean checkedPermission = DeviceUtils.isAtLeastR();
        String perm = "android.permission.READ_PHONE_STATE";
        boolean hasPermission = false;
        if (checkedPermission) {
            perm = "android.permission.READ_PHONE_NUMBERS";
        }
        if (DeviceUtils.getDeniedPermissions(this, new String[]{perm}).length == 0) {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * Resumes a download saved in pendingDownload, with the parameters stored before the
     * permission request.
     */
    static void startPendingDownload(MainActivity activity, DownloadInfo download) {
        activity.startDownload(download.url, download.userAgent, download.contentDisposition, download.mimeType, download.contentLength);
    }

    /**
     * Empty text hides the SSL icon and sets the default favicon on phones.
     */
    static void clearLocationBar(MainActivity activity) {
        activity.updateLocationBar("", null);
    }

    /**
     * These static setters let other classes drop references to dialogs and auth state after they
     * close; each one only nulls a field.
     */
    static void clearHttpAuthDialog(MainActivity activity) {
        activity.httpAuthDialog = null;
    }

    static void clearHttpAuthHandler(MainActivity activity) {
        activity.httpAuthHandler = null;
    }

    static void clearAuthHost(MainActivity activity) {
        activity.authHost = null;
    }

    static void clearAuthRealm(MainActivity activity) {
        activity.authRealm = null;
    }

    static void clearAuthFailedDialog(MainActivity activity) {
        activity.authFailedDialog = null;
    }

    static void clearNetworkErrorDialog(MainActivity activity) {
        activity.networkErrorDialog = null;
    }

    /**
     * Closes tab index from the tablet strip. The last tab is kept and the app moves to the
     * background after showing the prompt.
     */
    static void closeTabAt(MainActivity activity, int index) {
        int count = activity.tabStrip.getTabCount();
        if (1 >= count) {
            try {
                activity.getFamilySmile().showPrompt(true);
            } catch (IllegalStateException e) {
            }
            activity.moveTaskToBack(true);
        } else {
            int next;
            // The last tab hands over to the one before it; any other index keeps its number and
            // so selects the tab to its right. With four tabs, closing tab 3 selects 2 and closing
            // tab 1 selects 1.
            if (count == index + 1) {
                next = index - 1;
            } else {
                next = index;
            }
            activity.tabStrip.removeTab(index);
            activity.tabs.removeWindow(index);
            activity.selectTab(next);
            activity.tabStrip.selectTab(next);
            activity.updateNavButtons();
        }
    }

    /**
     * Reloads through the same routing as openUrl: protected or listed URLs and normal pages use
     * ReloadPageTask, and a block period posts the block page instead.
     */
    final void reloadPage() {
        final BrowserWindow windowView = this.tabs.getActiveWindow();
        if (windowView == null) {
        } else if (!this.networkConnected) {
            this.showNoNetworkDialog();
        } else {
            if (FamilySmile.isProtectedUrl(this.tabs.getActiveWebView().getUrl()) || this.isBlockedUrl(this.tabs.getActiveWebView().getUrl())) {
                new ReloadPageTask(this, this.tabs.getActiveWebView().getUrl()).execute(new Void[0]);
            } else if (!this.postPendingRequest(this.tabs.getActiveWebView())) {
                new ReloadPageTask(this, this.tabs.getActiveWebView().getUrl()).execute(new Void[0]);
            }
        }
    }

    private String stripAppScheme(String url) {
        if (url == null) {
            return null;
        }
        for (String appScheme : FamilySmile.getCustomSchemes()) {
            if (url.startsWith(appScheme)) {
                return url.substring(appScheme.length() + "://".length());
            }
        }

        return url;
    }

    /**
     * Replaces the page with a WindowListView and sets overlayShown, so back and showPage bring
     * the page back later.
     */
    static void showBlankOverlay(MainActivity activity) {
        activity.findViewById(R.id.locationbar).setVisibility(View.GONE);
        View view = new WindowListView(activity);
        activity.setContentOverlay(view);
        view.requestFocus();
        activity.overlayShown = true;
        activity.updateRegAdminViews();
        activity.updateDeviceAdminButton();
    }

    /**
     * The notification permission only exists from Tiramisu on; on earlier versions nothing is
     * requested and no result arrives.
     */
    private void requestNotificationPermission() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        if (DeviceUtils.isAtLeastTiramisu()) {
            permissionRequestPending = true;
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 3);
        }
    }

    /**
     * Asks for the permission hasPhonePermission checks; the result arrives with request code 1.
     */
    private void requestPhonePermission() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        permissionRequestPending = true;
        if (DeviceUtils.isAtLeastR()) {
            requestPermissions(new String[]{"android.permission.READ_PHONE_NUMBERS"}, 1);
        } else {
            requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 1);
        }
    }

    /**
     * The download is saved in pendingDownload so the request-2 result can resume it.
     */
    final void requestStoragePermission(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        pendingDownload = new DownloadInfo();
        pendingDownload.url = url;
        pendingDownload.userAgent = userAgent;
        pendingDownload.contentDisposition = contentDisposition;
        pendingDownload.mimeType = mimetype;
        pendingDownload.contentLength = contentLength;
        requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
    }

    static void loadUrlSilently(MainActivity activity, String url) {
        activity.openInNewWindow(url, false, false);
    }

    /**
     * Replaces everything in the content frame with view at full size; null only empties it.
     */
    final void setContentOverlay(View view) {
        FrameLayout contentView = (FrameLayout) findViewById(R.id.content);
        contentView.removeAllViews();
        if (view != null) {
            contentView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Shows the device-admin text only when no fullscreen video or window list is open, an
     * affiliate key is stored and device admin is active.
     */
    private void updateDeviceAdminButton() {
        boolean adminButtonVisible = true;
        if (!(this.customView != null || this.overlayShown || SettingsStore.requireInstance().getAffiliateKey().equals("") || !isDeviceAdminActive())) {
            adminButtonVisible = false;
        }
        findViewById(R.id.text_device_admin).setVisibility(adminButtonVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads term_id from the intent's data into termId, or leaves termId empty. With the phone
     * permission granted it then resets all tabs and opens the license page.
     */
    private void handleTermIntent(Intent intent) {
        this.termId = "";

        final Uri data = intent.getData();
        if (null != data) {
            final String termId = data.getQueryParameter("term_id");
            if (null != termId && !"".equals(termId)) {
                this.termId = termId;
            }
        }
        // Dropping the data also drops the intent's scheme, so later getIntent checks no longer
        // see a term intent.
        intent.setData(null);

        if (this.hasPhonePermission()) {
            this.resetToHome();
            this.getFamilySmile().setSessionStarted(false);
            this.openUrl(this.buildLicenseUrl(), false, true);
        }
    }

    /**
     * Loads url with the third openUrl argument set to true.
     */
    static void loadUrlFromIntent(MainActivity activity, String url, boolean checkPolicy) {
        activity.openUrl(url, checkPolicy, true);
    }

    /**
     * Disabled buttons are drawn at alpha 0x3f, about a quarter of the full 0xff.
     */
    private void setNavButtonEnabled(int id, boolean enabled) {
        final ImageView view = (ImageView) findViewById(id);
        view.setEnabled(enabled);
        view.getDrawable().setAlpha((enabled ? 0xff : 0x3f));
    }

    /**
     * The result comes back as request code 8, which continues with the data-saver and alarm
     * guides.
     */
    final void startAccessibilityGuide() {
        final Intent accessibilityGuide = new Intent(getApplicationContext(), AccessibilityGuideActivity.class);
        accessibilityGuide.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        accessibilityGuide.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(accessibilityGuide, 8);
    }

    /**
     * The flag is set after launching so onRestart, which runs when this screen closes, does not
     * start it again.
     */
    final void requestDeviceAdmin() {
        final Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, FSDeviceAdminReceiver.class));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, this.getString(R.string.devadmin_explanation));
        startActivityForResult(intent, 4);
        this.deviceAdminRequested = true;
    }

    /**
     * Clears history, cookies, finished downloads and stored WebView credentials. Failures in the
     * WebViewDatabase part are swallowed, so the rest still counts as cleared.
     */
    final void clearWebData() {
        BookmarkDatabase.clearHistory(getContentResolver());
        // From Lollipop the asynchronous removeAllCookies is followed by flush so the removal
        // reaches storage.
        if (DeviceUtils.isAtLeastLollipop()) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
        DownloadsServiceV11.clearFinishedDownloads(this);
        // Form data and stored usernames are cleared only before Q; HTTP auth credentials on every
        // version.
        try {
            if (!DeviceUtils.isAtLeastQ()) {
                WebViewDatabase.getInstance(this.getFamilySmile()).clearFormData();
                WebViewDatabase.getInstance(this.getFamilySmile()).clearUsernamePassword();
            }
            WebViewDatabase.getInstance(this.getFamilySmile()).clearHttpAuthUsernamePassword();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The result comes back as request code 11, the last step of the guide chain.
     */
    final void startAlarmGuide() {
        Intent intent = new Intent(getApplicationContext(), AlarmSetGuideActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 11);
    }

    /**
     * After this, buildLicenseUrl leaves out term_id.
     */
    static void clearTermId(MainActivity mainActivity) {
        mainActivity.termId = "";
    }

    /**
     * Clears the location bar and SSL icon, closes every window and leaves one blank tab, also on
     * the tablet strip.
     */
    private void resetToHome() {
        updateLocationBar("", null);
        final ImageView sslImage = (ImageView) findViewById(R.id.image_ssl);
        if (sslImage != null) {
            sslImage.setVisibility(View.GONE);
        }
        tabs.closeAll();
        syncTabBar();
        openBlankTab();
        refreshTabUi();
    }

    /**
     * commit writes synchronously, so the flag is stored before the next onCreate can read it.
     */
    private void setBookmarksConverted(boolean flag) {
        SharedPreferences preferences = DeviceUtils.getDefaultPreferences(getApplicationContext());
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("convert_bookmarks", flag);
        edit.commit();
    }

    /**
     * The result comes back as request code 7, which continues with the alarm guide.
     */
    final void startDataSaverGuide() {
        Intent intent = new Intent(getApplicationContext(), DataSaverGuideActivity.class);
        // SINGLE_TOP is added after CLEAR_TOP, so both stay set.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 7);
    }

    /**
     * Cancels the notifications of completed downloads, then opens the system downloads list. If
     * that cannot open, a file picker (request 9) is offered instead, and a toast appears when
     * neither works.
     */
    private void openDownloads() {
        List<Integer> ids = DownloadDao.getInstance(getApplicationContext()).getCompletedIds();
        DownloadNotifier n = DownloadNotifier.getInstance(getApplicationContext());
        for (Integer id : ids) {
            n.cancelNotification(id);
        }
        try {
            Intent intent = new Intent();
            intent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.setType("*/*");
            try {
                startActivityForResult(intent, 9);
            } catch (Exception e2) {
                Toast.makeText(this, getString(R.string.downloads_err_no_app), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only one failure dialog exists at a time; a new one is built only after
     * clearAuthFailedDialog has reset the field.
     */
    static void showAuthFailed(MainActivity activity) {
        if (activity.authFailedDialog == null) {
            activity.authFailedDialog = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(R.string.auth_msg_title_failed)
                    .setMessage(R.string.auth_failed_401)
                    .setPositiveButton(android.R.string.ok, new MoveToBackDialogListener(activity, 1))
                    .show();
        }
    }

    /**
     * A window without a URL; openInNewWindow loads nothing into it.
     */
    private void openBlankTab() {
        openInNewWindow(null, false, false);
    }

    /**
     * Host, realm and handler are stored for onConfigurationChanged, which rebuilds the dialog
     * with the typed text. Sign-in, cancel and dismiss each get a listener holding the handler.
     */
    private void showHttpAuthDialog(HttpAuthHandler handler, String host, String realm,
                                    String username, String password) {
        this.httpAuthHandler = handler;
        this.authHost = host;
        this.authRealm = realm;
        String title = getString(R.string.httpauth_title, host, realm);
        LayoutInflater inflater = LayoutInflater.from(this);
        View authView = inflater.inflate(R.layout.http_auth, null);
        if (username != null) {
            ((EditText) authView.findViewById(R.id.edit_username)).setText(username);
        }
        if (password != null) {
            ((EditText)authView.findViewById(R.id.edit_password)).
                    setText(password);
        }
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.alertDialogIcon, value, true);
        this.httpAuthDialog =
                new AlertDialog.Builder(this).
                setIcon(value.resourceId).
                setTitle(title).
                setView(authView).
                setPositiveButton(R.string.httpauth_button_signin,
                        new HttpAuthDialogListener(this, authView, host, realm, handler)).
                setNegativeButton(android.R.string.cancel,
                        new DialogActionListener(this, handler, 3)).
                setOnCancelListener(new AuthCancelListener(this, handler)).
                show();
    }

    /**
     * Only one dialog is shown at a time; a new one can appear after clearNetworkErrorDialog has
     * reset the field.
     */
    final void showNoNetworkDialog() {
        if (this.networkErrorDialog == null) {
            this.networkErrorDialog = new AlertDialog.Builder(this).
                    setTitle(R.string.err_title_no_network).
                    setMessage(R.string.err_no_network).
                    setPositiveButton(android.R.string.ok,
                            new ConfirmDialogListener(this, 1)).
                    setOnCancelListener(new MainCancelListener(this)).
                    show();
        }
    }

    /**
     * True when no write-storage permission is denied.
     */
    static boolean hasStoragePermission(MainActivity activity) {
        return DeviceUtils.getDeniedPermissions(activity,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}).length == 0;
    }

    /**
     * addWindow returns a negative index when it adds no window, and then nothing is selected or
     * loaded.
     */
    private void openInNewWindow(String url, boolean checkPolicy, boolean external) {
        int index = this.tabs.addWindow(external, getApplicationContext());
        if (index >= 0) {
            selectTab(index);
            if (url != null) {
                openUrl(url, checkPolicy, false);
            }
        }
    }

    /**
     * The flag is set so onRestart, which runs when the policy screen closes, does not open it
     * again.
     */
    private void startPrivacyPolicy() {
        Intent intent = new Intent(this, AppPrivacyPolicyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 5);
        this.privacyPolicyRequested = true;
    }

    /**
     * With no type and length -1, startDownload later takes the type-lookup path on Q and later.
     */
    static void requestDownloadPermission(MainActivity activity, String url, String userAgent) {
        activity.requestStoragePermission(url, userAgent, null, null, -1L);
    }

    /**
     * The registration banner shows only with no fullscreen video or window list, an affiliate key
     * stored and no license key.
     */
    private void updateRegAdminViews() {
        boolean visible;
        if (this.customView == null && !this.overlayShown &&
                !SettingsStore.requireInstance().getAffiliateKey().equals("") &&
                SettingsStore.requireInstance().getLicenseKey().equals("")) {
            visible = true;
        } else {
            visible = false;
        }
        View regAdminLayout = findViewById(R.id.layout_reg_admin);
        ImageView warningImage = (ImageView) findViewById(R.id.image_warning);
        TextView regAdminText = (TextView) findViewById(R.id.text_reg_admin);
        if (visible) {
            regAdminLayout.setVisibility(View.VISIBLE);
            warningImage.setVisibility(View.VISIBLE);
            regAdminText.setVisibility(View.VISIBLE);
        } else {
            regAdminLayout.setVisibility(View.GONE);
            warningImage.setVisibility(View.GONE);
            regAdminText.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a download of url with no disposition or type and length -1.
     */
    static void startDownloadFromActivity(MainActivity activity, String url, String userAgent) {
        activity.startDownload(url, userAgent, null, null, -1L);
    }

    // Steps back past block pages; 0 when there is no page to go back to.
    final int getBackOffset(WebView wv) {
        if (wv == null) {
            return 0;
        }
        WebBackForwardList list = wv.copyBackForwardList();
        if (list == null) {
            return 0;
        }
        // With history A, block, block, C and C current, the loop moves from -1 to -3 and returns
        // -3, which lands on A. When every earlier entry is a block page the result is 0.
        int index = (list.getCurrentIndex() - 1);
        int offset = -1;
        while (index >= 0) {
            String url = list.getItemAtIndex(index).getUrl();
            if (url == null) {
                return offset;
            }
            if (url.compareToIgnoreCase("file:///android_asset/block/block.html") != 0) {
                return offset;
            }
            offset--;
            index--;
        }
        return 0;
    }

    /**
     * The active window stops loading at once, and the buttons switch back to refresh.
     */
    final void stopPageLoad() {
        BrowserWindow window = this.tabs.getActiveWindow();
        if (window == null) {
            return;
        }
        if (!this.stopRequested) {
            this.stopRequested = true;
            window.getWebView().stopLoading();
            Toast.makeText(this, R.string.msg_stopping, Toast.LENGTH_SHORT).show();
            setLoadingState(false);
        }
    }

    static void loadUrlFromActivity(MainActivity activity, String url, boolean checkPolicy) {
        activity.openUrl(url, checkPolicy, false);
    }

    /**
     * The application object, cast to FamilySmile; several filter and session checks go through
     * it.
     */
    final FamilySmile getFamilySmile() {
        return (FamilySmile) getApplication();
    }

    /**
     * Refreshes networkConnected from the active network and tells the active WebView when the
     * value changed.
     */
    private void updateNetworkState() {
        boolean previousState = this.networkConnected;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network the previous value stays unchanged.
        if (networkInfo != null) {
            this.networkConnected = networkInfo.isConnected();
        }
        // Other tabs get the value later, when selectTab activates them.
        if (previousState != this.networkConnected && tabs.getActiveWindow() != null) {
            tabs.getActiveWebView().setNetworkAvailable(this.networkConnected);
        }
    }

    // Steps forward past block pages; 0 when there is no page to go forward to.
    final int getForwardSteps(WebView wv) {
        if (wv == null) {
            return 0;
        }
        WebBackForwardList list = wv.copyBackForwardList();
        if (list == null) {
            return 0;
        }
        // With history A(current), block, C the loop passes the block page and returns 2, so
        // goBackOrForward lands on C. When only block pages follow, the result is 0.
        int steps = 1;
        int index = list.getCurrentIndex() + 1;
        while (index < list.getSize()) {
            String url = list.getItemAtIndex(index).getUrl();
            if (url == null) {
                return steps;
            }
            if (url.compareToIgnoreCase("file:///android_asset/block/block.html") != 0) {
                return steps;
            }
            steps++;
            index++;
        }
        return 0;
    }

    /**
     * Returns true only when an activity for url was started.
     */
    final boolean launchExternalApp(String url) {
        Intent intent;
        try {
            // URI_INTENT_SCHEME parses "intent:" URIs into full intents.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            Log.i("NS_FamilySmile", e.toString() + ": " + url);
            return false;
        }
        boolean launched = false;
        // Only URIs that resolve to some activity are launched.
        if (getPackageManager().resolveActivity(intent, 0) != null) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector makes the system resolve the intent by action, data
            // and the BROWSABLE category alone.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            try {
                // IdleManager is told a session started before control leaves the app.
                IdleManager.getInstance().onSessionStarted();
                // With request code -1 no result is returned, and false means this activity itself
                // would have handled the intent.
                launched = startActivityIfNeeded(intent, -1);
            } catch (Exception e2) {
                launched = false;
            }
        }
        return launched;
    }

    /**
     * Loads url with policy checks and the third openUrl argument set to true.
     */
    final void openUrlWithHistory(String url) {
        openUrl(url, true, true);
    }

    /**
     * Called when a page finishes loading. It updates buttons, the SSL icon, title and favicon,
     * syncs legacy cookies, and ends the stop state from stopPageLoad.
     */
    final void onPageFinished(WebView targetWindow, String url) {
        updateStopRefreshButtons();
        ((ImageView) findViewById(R.id.image_ssl)).setVisibility(URLUtil.isHttpsUrl(url) ? View.VISIBLE : View.GONE);
        ProgressBar loadingBar = (ProgressBar) findViewById(R.id.progress);
        if (loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }

        // With no title the tablet tab shows the untitled string; a title is also stored in
        // history through onPageTitle.
        if (targetWindow.getTitle() == null) {
            resetTitle();
        } else {
            onPageTitle(targetWindow, targetWindow.getTitle());
        }

        if (targetWindow.getFavicon() == null) {
            resetFavicon();
        } else {
            updateFavicon(targetWindow, targetWindow.getFavicon());
        }
        if (!DeviceUtils.isAtLeastQ()) {
            CookieSyncManager.getInstance().sync();
        }
        // Clearing the flag lets the next load be stopped again.
        stopRequested = false;
        updateNavButtons();
        setLoadingState(false);
    }

    /**
     * Sets the favicon on the tab that owns webView, falling back to the default drawable for
     * missing or empty bitmaps. When history is kept, the icon is also saved with the active tab's
     * URLs.
     */
    final void updateFavicon(WebView webView, Bitmap icon) {
        ImageView faviconView = (ImageView) findTabViewById(R.id.image_favicon, webView);
        if (icon == null || 1 > icon.getWidth() || 1 > icon.getHeight()) {
            if (faviconView != null) {
                faviconView.setImageResource(R.drawable.favicon);
            }
            return;
        }
        if (faviconView != null) {
            faviconView.setImageBitmap(icon);
        }
        if (AppPreferences.requireInstance().isRememberHistory()) {
            final WebView tabWebView = tabs.getActiveWebView();
            if (tabWebView == null) {
                return;
            }
            final String url = tabWebView.getUrl();
            final String originalUrl = tabWebView.getOriginalUrl();
            new ImageSaveTask(this, url, originalUrl, icon).execute(new Void[0]);
        }
    }

    /**
     * Sends RESET to this activity, which onNewIntent turns into ResetTask; it is sent only once
     * setup is complete, the same condition onNewIntent checks.
     */
    public final void startReset() {
        if (hasPhonePermission() && !SettingsStore.requireInstance().isKeyMissing() && isDeviceAdminActive()) {
            startActivity(new Intent("com.lanretix.familysmile.mvno.RESET", null, this.getApplicationContext(), MainActivity.class));
        }
    }

    /**
     * Tabs are neither saved nor restored when autoreset is enabled together with reset-on-close.
     */
    @Override
    public final void onPrefsChanged(AppPreferences prefs) {
        suppressRestore = prefs.isAutoresetEnable() && prefs.isAutoresetOnClose();
        IdleManager.getInstance().onPrefsChanged(prefs);
    }

    /**
     * Moves the context-menu listener from the old WebView to the new one, passes on the network
     * state and shows the page. A negative index only refreshes the current window; an index
     * setActive rejects changes nothing.
     */
    final void selectTab(int tabIndex) {
        BrowserWindow windowView = this.tabs.getActiveWindow();
        if (tabIndex >= 0) {
            if (windowView != null) {
                windowView.getWebView().setOnCreateContextMenuListener(null);
            }
            if (!this.tabs.setActive(tabIndex)) {
                return;
            }
            windowView = this.tabs.getActiveWindow();
            WebView webView = windowView.getWebView();
            webView.setNetworkAvailable(this.networkConnected);
            webView.setOnCreateContextMenuListener(this);
        }
        // The progress bar follows the selected window's loading state.
        ProgressBar loadingBar = (ProgressBar) findViewById(R.id.progress);
        if (loadingBar != null) {
            loadingBar.setVisibility(windowView.isLoading() ? View.VISIBLE : View.INVISIBLE);
        }
        showPage();
        updateStopRefreshButtons();
    }

    /**
     * True when url, ignoring case, starts with any entry of EmergencyUrls.mobileEmergencyUrls;
     * null is never matched.
     */
    public final boolean isBlockedUrl(String url) {
        if (url == null) {
            return false;
        }
        for (String blocked : EmergencyUrls.mobileEmergencyUrls) {
            final String lowerUrl = (url == null) ? null : url.toLowerCase();
            if (lowerUrl == null) {
                continue;
            }
            if (lowerUrl.startsWith(blocked.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Covers the location bar and content with the fullscreen view; hideCustomView restores them.
     */
    final void showCustomView(View view, WebChromeClient.CustomViewCallback wccvc) {
        // IdleManager is paused for the whole time fullscreen video plays, and hideCustomView
        // resumes it.
        IdleManager.getInstance().pause();
        // A view already shown stays; the new one is refused at once.
        if (customView != null) {
            wccvc.onCustomViewHidden();
            return;
        }
        findViewById(R.id.locationbar).setVisibility(View.GONE);
        findViewById(R.id.content).setVisibility(View.GONE);
        customView = view;
        customViewCallback = wccvc;
        customView.setVisibility(View.VISIBLE);
        updateRegAdminViews();
        updateDeviceAdminButton();
        FrameLayout customLayout = (FrameLayout) findViewById(R.id.custom);
        customLayout.addView(customView);
        customLayout.setVisibility(View.VISIBLE);
        customLayout.bringToFront();
    }

    /**
     * Opens url in a new window with policy checks.
     */
    final void openNewTab(String url) {
        openInNewWindow(url, true, false);
    }

    /**
     * Only the auth dialog is rebuilt, keeping the text typed into both fields.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (httpAuthDialog != null) {
            String username = ((EditText) httpAuthDialog.findViewById(R.id.edit_username)).getText().toString();
            String password = ((EditText) httpAuthDialog.findViewById(R.id.edit_password)).getText().toString();
            httpAuthDialog.dismiss();
            showHttpAuthDialog(httpAuthHandler, authHost, authRealm, username, password);
        }
    }

    /**
     * Location-bar items act on the active tab directly; link items are resolved through the
     * active WebView before acting.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        BrowserWindow tab = this.tabs.getActiveWindow();
        switch (id) {
            case R.id.location_menu_copy:
                if (tab != null) {
                    DeviceUtils.copyToClipboard(getApplicationContext(), tab.getWebView().getUrl());
                }
                return true;
            case R.id.location_menu_share:
                if (tab != null) {
                    FamilySmile.shareText(this, tab.getWebView().getUrl(), tab.getWebView().getTitle());
                }
                return true;
            case R.id.menu_anchor_bookmark:
            case R.id.menu_anchor_copy:
            case R.id.menu_anchor_open:
            case R.id.menu_anchor_open_new:
            case R.id.menu_anchor_open_new_tab:
            case R.id.menu_anchor_save:
            case R.id.menu_anchor_share:
                if (tab != null) {
                    // requestFocusNodeHref fills the message with the focused link's data and
                    // sends it to handler, which gets the item id as arg1 and the tab as obj.
                    Message msg = handler.obtainMessage(101, id, 0, tab);
                    tab.getWebView().requestFocusNodeHref(msg);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Tabs are saved only with a license key stored, suppressRestore off and state restore
     * allowed, matching the checks in onCreate.
     */
    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        if (!SettingsStore.requireInstance().isKeyMissing() && !this.suppressRestore && !DeviceUtils.isStateRestoreDisabled()) {
            this.tabs.saveState(outState);
        }
    }

    /**
     * The app filtering service starts on every start once setup is complete.
     */
    @Override
    protected final void onStart() {
        super.onStart();
        if (hasPhonePermission() && !SettingsStore.requireInstance().isKeyMissing() && isDeviceAdminActive()) {
            Intent startIntent = new Intent(getApplicationContext(), AppFilteringService.class);
            startIntent.setFlags(Intent.FLAG_FROM_BACKGROUND);
            startService(startIntent);
        }
    }

    /**
     * Shows the prompt only when the stop followed onUserLeaveHint.
     */
    @Override
    protected final void onStop() {
        super.onStop();
        if (this.stoppedByUser) {
            this.stoppedByUser = false;
            IdleManager.initialize(this);
            getFamilySmile().showPrompt(false);
        }
    }

    /**
     * Every touch or key resets the idle timer.
     */
    @Override
    public final void onUserInteraction() {
        try {
            IdleManager.initialize(this);
            IdleManager.getInstance().resetIdle();
        } catch (IllegalStateException e) {
            Log.e("NS_FamilySmile", "unexpected error.", e);
        }
    }

    /**
     * With the exit dialog open, leaving the app restores the page and may wipe data if another
     * app is in front. It then finishes the activity.
     */
    @Override
    protected final void onUserLeaveHint() {
        if (this.blockDetailDialog != null && this.blockDetailDialog.isShowing()) {
            this.blockDetailDialog.dismiss();
        }
        this.stoppedByUser = true;
        if (this.exitDialog != null && this.exitDialog.isShowing()) {
            this.exitDialog.dismiss();
            openHomeUrl(null, false);
            leaveIfBackgrounded(false);
            finish();
        }
    }

    /**
     * The picked file returns as request code 6 and goes to uploadMsg.
     */
    public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
        filePathCallback = uploadMsg;
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.file_chooser_title)), 6);
    }

    /**
     * Inflated once and reused for every video.
     */
    final View getVideoLoadingView() {
        if (videoLoadingView == null) {
            videoLoadingView = LayoutInflater.from(this).inflate(R.layout.video_loading, null);
        }
        return videoLoadingView;
    }

    final BrowserWindowManager getTabManager() {
        return tabs;
    }

    /**
     * Removes the fullscreen view, tells the WebChromeClient through its callback, restores the
     * location bar and content, and resumes IdleManager.
     */
    final void hideCustomView() {
        if (customView != null) {
            FrameLayout customLayout = (FrameLayout) findViewById(R.id.custom);
            customLayout.setVisibility(View.GONE);
            customLayout.removeAllViews();
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            customView = null;
            findViewById(R.id.locationbar).setVisibility(View.VISIBLE);
            updateRegAdminViews();
            findViewById(R.id.content).setVisibility(View.VISIBLE);
            updateDeviceAdminButton();
            IdleManager.getInstance().resume();
        }
    }

    // After a cancelled HTTP auth dialog: the UI is refreshed for the page that stays.
    final void hideProgress() {
        ProgressBar loadingBar = (ProgressBar) findViewById(R.id.progress);
        if (loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the active tab's URL and favicon again.
     */
    final void updateUrlBar() {
        final WebView webView = this.tabs.getActiveWebView();
        if (webView != null) {
            updateLocationBar(webView.getUrl(), webView.getFavicon());
        }
    }

    /**
     * The icon shows only when the active tab has an https URL.
     */
    final void updateSslIcon() {
        final WebView webView = this.tabs.getActiveWebView();
        ((ImageView) findViewById(R.id.image_ssl)).setVisibility(webView != null && URLUtil.isHttpsUrl(webView.getUrl()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Before ResetTask covers the page: fullscreen video and the window list are closed, and the
     * dialogs about the pages being wiped are cancelled.
     */
    final void prepareReset() {
        if (this.customView != null && this.tabs.getActiveWindow() != null) {
            this.tabs.getActiveWindow().hideCustomView();
        }
        if (this.overlayShown) {
            showPage();
        }
        // Cancelling also runs each dialog's cancel listener, such as AuthCancelListener for the
        // auth dialog.
        for (Dialog dialog : new Dialog[]{this.httpAuthDialog, this.blockDetailDialog, this.networkErrorDialog}) {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
        }
    }
}
