/*
 * Runs one of three jobs off the main thread, chosen by mode, which must be set before the task is
 * executed. Mode 0, the default, looks up an installed package's label and sends it to the
 * server's checkApp endpoint. On a successful reply it writes the returned filter settings and app
 * lists to shared preferences and starts the filtering services. Mode 1 builds a
 * BookmarkFolderAdapter for a BookmarkFoldersActivity, and any other mode builds a HistoryAdapter
 * for a BookmarksActivity. In both adapter modes createAdapter runs in doInBackground and
 * bindAdapter runs in onPostExecute on the main thread.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;
import com.lanretix.familysmile.mvno.appwatch.FSAccessibilityService;

import app.filter.AppListRequest;
import app.filter.FilterSettings;
import app.filter.SettingsResult;
import app.filter.SettingsRequest;
import util.DeviceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Asynchronous task runner for multi purpose tasks
 */

final class BackgroundLoadTask extends AsyncTask {
    /**
     * Selects the job and fixes the type that target is cast to: 0 expects AppInstallReceiver, 1
     * expects BookmarkFoldersActivity, and other values expect BookmarksActivity. A mismatch fails
     * with ClassCastException when the task runs.
     */
    public int mode;
    final Object target;

    /**
     * Convenience constructor for the install check; it leaves mode at 0.
     */
    public BackgroundLoadTask(AppInstallReceiver target) {
        this((Object) target);
    }

    public BackgroundLoadTask(Object target) {
        this.mode = 0;
        this.target = target;
    }

    /**
     * Stores the new adapter on the target activity's field, so bindAdapter can read it back once
     * the background step finishes.
     */
    protected final void createAdapter() {
        switch (this.mode) {
            case 1:
                ((BookmarkFoldersActivity) this.target).adapter = new BookmarkFolderAdapter((BookmarkFoldersActivity) this.target, ((BookmarkFoldersActivity) this.target).folderId, ((BookmarkFoldersActivity) this.target).parentId);
                return;
            default:
                ((BookmarksActivity) this.target).historyAdapter = new HistoryAdapter((BookmarksActivity) this.target);
                return;
        }
    }

    /**
     * Binds only if createAdapter produced an adapter. In mode 1 it also returns quietly when the
     * folder list view is missing from the layout.
     */
    protected final void bindAdapter() {
        switch (this.mode) {
            case 1:
                if (((BookmarkFoldersActivity) this.target).adapter != null) {
                    ListView folderListView = (ListView) ((BookmarkFoldersActivity) this.target).findViewById(R.id.bookmark_folder_list_view);
                    if (folderListView != null) {
                        folderListView.setAdapter(((BookmarkFoldersActivity) this.target).adapter);
                        return;
                    }
                    return;
                }
                return;
            default:
                if (((BookmarksActivity) this.target).historyAdapter != null) {
                    ExpandableListView historyListView = (ExpandableListView) ((BookmarksActivity) this.target).findViewById(R.id.list_history);
                    historyListView.setAdapter(((BookmarksActivity) this.target).historyAdapter);
                    // Only the first group is expanded, and only if at least one group exists, so
                    // expandGroup never gets an index past the end.
                    if (((BookmarksActivity) this.target).historyAdapter.getGroupCount() > 0) {
                        historyListView.expandGroup(0);
                    }
                    // The empty view is inflated without a parent, so it is added to the list's
                    // own parent first; setEmptyView then shows it in place of the list whenever
                    // the adapter has no groups.
                    TextView empty = (TextView) LayoutInflater.from((BookmarksActivity) this.target).inflate(R.layout.empty, null);
                    empty.setText(R.string.history_empty);
                    ((ViewGroup) historyListView.getParent()).addView(empty);
                    historyListView.setEmptyView(empty);
                    return;
                }
                return;
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        switch (this.mode) {
            case 0:
                // In mode 0 the first parameter is the package name to check.
                String pkg = ((String[]) params)[0];
                String appName = null;
                try {
                    PackageManager pm = ((AppInstallReceiver) this.target).familySmile.getPackageManager();
                    // If the package cannot be found, the warning is logged and appName stays
                    // null, yet the package is still sent with a null label.
                    appName = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA).loadLabel(pm).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("NS_FamilySmile", e.toString());
                }
                HashMap<String, String> apps = new HashMap<>();
                apps.put(pkg, appName);
                FamilySmile parent = ((AppInstallReceiver) this.target).familySmile;
                SettingsStore settingsStore = SettingsStore.requireInstance();
                AppListRequest listRequest = new AppListRequest();
                listRequest.affiliateKey = settingsStore.getAffiliateKey();
                listRequest.version = parent.getAppVersion();
                listRequest.apps = apps;
                String url = settingsStore.getServerUrl() + "/manage/service/checkApp.php";
                SettingsRequest settingsRequest = new SettingsRequest(url);
                // The request is sent synchronously on the background thread, and its result
                // becomes the argument of onPostExecute.
                return (SettingsResult) settingsRequest.send(listRequest);
            case 1:
                Void[] voidArr = (Void[]) params;
                createAdapter();
                break;
            default:
                Void[] voidArr3 = (Void[]) params;
                createAdapter();
                break;
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        switch (this.mode) {
            case 0:
                SettingsResult result = (SettingsResult) obj;
                // Nothing is written unless an affiliate key is present, the request succeeded and
                // the server answered with HTTP 200; any other outcome returns without side
                // effects.
                if (!SettingsStore.requireInstance().isKeyMissing() && result.succeeded && result.responseCode == 200) {
                    Context context = ((AppInstallReceiver) this.target).familySmile;
                    FilterSettings settings = (FilterSettings) result.request;
                    SharedPreferences.Editor edit = DeviceUtils.getPreferences(context.getApplicationContext(), "SHARED_PREFS_APP_SETTINGS").edit();
                    edit.putString("Preset", settings.getPreset());
                    edit.putInt("ChkApp", settings.getChkApp());
                    // A finished settings result also removes the stored Hash entry.
                    if (settings.isFinished()) {
                        edit.remove("Hash");
                    }
                    edit.commit();
                    SharedPreferences.Editor edit2 = DeviceUtils.getPreferences(context.getApplicationContext(), "SHARED_PREFS_APPS").edit();
                    // Allowed apps are written before blocked apps are removed. A package that
                    // appears in both sets therefore ends up with no entry, because the removal
                    // loop runs last in the same editor.
                    Iterator it = ((HashSet) settings.getAllowedApps()).iterator();
                    while (it.hasNext()) {
                        String pkg = (String) it.next();
                        edit2.putString(pkg, "allow");
                    }
                    Iterator it2 = ((HashSet) settings.getBlockedUrls()).iterator();
                    while (it2.hasNext()) {
                        String url = (String) it2.next();
                        edit2.putString(url, "white_allow");
                    }
                    Iterator it3 = ((HashSet) settings.getBlockedApps()).iterator();
                    while (it3.hasNext()) {
                        String pkg2 = (String) it3.next();
                        edit2.remove(pkg2);
                    }
                    edit2.commit();
                    // From Oreo up to, but not including, Tiramisu, the foreground service is
                    // started, and only while a key is still present. On older and newer releases
                    // the filtering service is started instead.
                    if (DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu()) {
                        if (!SettingsStore.requireInstance().isKeyMissing()) {
                            Intent startIntent = new Intent(((AppInstallReceiver) this.target).familySmile, AnshinFilterForegroundService.class);
                            startIntent.addFlags(2);
                            startIntent.putExtra("appFlags", 1);
                            startIntent.addFlags(4);
                            ((AppInstallReceiver) this.target).familySmile.startForegroundService(startIntent);
                            return;
                        }
                        return;
                    }
                    // Any Throwable raised while starting the services is swallowed, so a failed
                    // start leaves the preferences written but no service running.
                    try {
                        Intent startIntent2 = new Intent(((AppInstallReceiver) this.target).familySmile, AppFilteringService.class);
                        startIntent2.setFlags(1);
                        ((AppInstallReceiver) this.target).familySmile.startService(startIntent2);
                        // The accessibility service is started only on Lollipop and later.
                        if (DeviceUtils.isAtLeastLollipop()) {
                            Intent startIntent3 = new Intent(((AppInstallReceiver) this.target).familySmile, FSAccessibilityService.class);
                            ((AppInstallReceiver) this.target).familySmile.startService(startIntent3);
                            return;
                        }
                        return;
                    } catch (Throwable th) {
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                Void voidResult = (Void) obj;
                bindAdapter();
                break;
            default:
                Void voidResult2 = (Void) obj;
                bindAdapter();
                break;
        }
    }
}
