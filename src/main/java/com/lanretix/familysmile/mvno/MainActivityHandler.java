package com.lanretix.familysmile.mvno;

import android.os.Handler;
import android.os.Message;

import util.DeviceUtils;

/**
 * Handles only what == 101, the link context-menu actions. arg1 is the menu item id, and url and
 * title come from the message data.
 */
final class MainActivityHandler extends Handler
{
    final MainActivity activity;
    
    MainActivityHandler(final MainActivity activity) {
        super();
        this.activity = activity;
    }
    
    public final void handleMessage(final Message message) {
        if (message.what == 101) {
            switch (message.arg1) {
                case R.id.menu_anchor_bookmark:
                    FamilySmile.openAddBookmark(this.activity, (String)message.getData().get("url"), (String)message.getData().get("title"));
                    return;
                case R.id.menu_anchor_copy:
                    DeviceUtils.copyToClipboard(this.activity.getApplicationContext(), (String)message.getData().get("url"));
                    return;
                case R.id.menu_anchor_open:
                    this.activity.openUrlWithHistory((String)message.getData().get("url"));
                    return;
                case R.id.menu_anchor_open_new:
                    // Nothing happens when the tab manager is full. The current window is read
                    // before opening because the new tab becomes current, which lets it be linked
                    // as a child of its opener.
                    if (!this.activity.tabs.isFull()) {
                        final BrowserWindow currentWindow = this.activity.tabs.getActiveWindow();
                        this.activity.openNewTab((String)message.getData().get("url"));
                        if (currentWindow != null) {
                            currentWindow.addChild(this.activity.tabs.getActiveWindow());
                            return;
                        }
                        break;
                    }
                    break;
                case R.id.menu_anchor_open_new_tab:
                    if (!this.activity.tabs.isFull()) {
                        final BrowserWindow currentWindow = this.activity.tabs.getActiveWindow();
                        this.activity.openNewTab((String)message.getData().get("url"));
                        // Unlike menu_anchor_open_new, this case also refreshes the tab UI before
                        // linking.
                        this.activity.refreshTabUi();
                        if (currentWindow != null) {
                            currentWindow.addChild(this.activity.tabs.getActiveWindow());
                            return;
                        }
                        break;
                    }
                    break;
                case R.id.menu_anchor_save:
                    // Below Android Q, saving without storage permission asks for it first. Both
                    // paths pass the current view's user agent.
                    if (!DeviceUtils.isAtLeastQ() && !MainActivity.hasStoragePermission(this.activity)) {
                        MainActivity.requestDownloadPermission(this.activity, (String)message.getData().get("url"), this.activity.tabs.getActiveWebView().getSettings().getUserAgentString());
                        return;
                    }
                    MainActivity.startDownloadFromActivity(this.activity, (String)message.getData().get("url"), this.activity.tabs.getActiveWebView().getSettings().getUserAgentString());
                    return;
                case R.id.menu_anchor_share:
                    FamilySmile.shareText(this.activity, (String)message.getData().get("url"), (String)message.getData().get("title"));
                    return;
            }
        }
    }
}
