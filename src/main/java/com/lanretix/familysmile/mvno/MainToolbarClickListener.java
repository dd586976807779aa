/*
 * Handles MainActivity toolbar buttons, one per mode: 0 opens the main popup menu, 1 moves the
 * active tab forward, 2 opens the bookmarks screen for the current page, and any other mode shows
 * the device administration asset page. PopupMenuItemListener forwards popup selections to the
 * activity's options handling, so both menus share one path.
 */
package com.lanretix.familysmile.mvno;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import java.io.ByteArrayOutputStream;

final class MainToolbarClickListener implements View.OnClickListener {
    public final int mode;
    final MainActivity activity;

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:   // 弹出菜单
                // The popup opens only when the phone permission is held, the key is present and
                // device admin is active; otherwise the tap does nothing.
                if (activity.hasPhonePermission() && (! SettingsStore.requireInstance().isKeyMissing())) {
                    if (activity.isDeviceAdminActive()) {
                        PopupMenu popupMenu = new PopupMenu(activity, view);
                        Menu menu = popupMenu.getMenu();
                        popupMenu.getMenuInflater().inflate(R.menu.main, menu);
                        activity.updateOptionsMenu(menu);
                        activity.secondaryMenu = menu;


                        popupMenu.show();
                        activity.updateStopRefreshMenu();
                        popupMenu.setOnMenuItemClickListener(new PopupMenuItemListener(this));   //  菜单监听器
                    }
                }
                break;
            case 1:
                WebView webview = activity.tabs.getActiveWebView();
                if (webview != null) {
                    int steps = activity.getForwardSteps(webview);
                    // Only a positive step count moves the history, for example 2 goes two entries
                    // forward.
                    if (steps > 0) {
                        webview.goBackOrForward(steps);
                    }
                }
                break;
            case 2:
                webview = activity.tabs.getActiveWebView();
                Intent intent = new Intent(activity.getApplicationContext(), BookmarksActivity.class);
                // With no active tab, title and url are sent as empty strings rather than null.
                intent.putExtra("title", webview == null ? "" : webview.getTitle());
                intent.putExtra("url", webview != null ? webview.getUrl() : "");
                // Tells the bookmarks screen whether another tab can still be opened.
                intent.putExtra("can_create_new", !activity.tabs.isFull());

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (webview != null && webview.getFavicon() != null) {
                    // PNG is lossless, so the quality value 100 has no effect. Without a favicon
                    // the extra is left out.
                    webview.getFavicon().compress(Bitmap.CompressFormat.PNG, 100, stream);
                    intent.putExtra("favicon", stream.toByteArray());
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                // Request code 1 identifies this launch when its result returns to the activity.
                activity.startActivityForResult(intent, 1);
                break;
            default:
                if (! activity.tabs.isFull()) {
                    BrowserWindow curWindow = activity.tabs.getActiveWindow();
                    // When a tab is free the page opens in a new tab, which is then added as a
                    // child of the previously active tab.
                    activity.openNewTab("file:///android_asset/term/device-administration.html");
                    activity.refreshTabUi();
                    if (curWindow != null) {
                        curWindow.addChild(activity.tabs.getActiveWindow());
                    }
                }
                else {
                    // With every tab in use, the page is loaded through the activity instead of
                    // opening a new tab.
                    MainActivity.loadUrlFromActivity(activity, "file:///android_asset/term/device-administration.html", false);
                }
                
                break;
        }
    }

    public MainToolbarClickListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }
}
