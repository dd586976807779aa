/*
 * Context-menu handler for a WebView hit-test result. Mode 0 opens the result's extra string in a
 * new tab, or in the current tab when no more tabs can be opened. Any other mode copies that
 * string to the clipboard.
 */
package com.lanretix.familysmile.mvno;

import android.view.MenuItem;
import android.webkit.WebView;
import util.DeviceUtils;

final class ContextMenuOpenListener implements MenuItem.OnMenuItemClickListener {
	
	final MainActivity activity;
	final WebView.HitTestResult result;
	public final int mode;
	
	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		switch (mode) {
			default:
				DeviceUtils.copyToClipboard(activity.getApplicationContext(), result.getExtra());
				return true;

			case 0:
				if (!activity.tabs.isFull()) {
					// The current window is captured before openNewTab, because opening a tab
					// changes the active window.
					BrowserWindow window = activity.tabs.getActiveWindow();
					activity.openNewTab(result.getExtra());
					activity.refreshTabUi();
					// After the new tab opens, getActiveWindow returns it, so it is recorded as a
					// child of the earlier window.
					if (window != null) window.addChild(activity.tabs.getActiveWindow());
				} else {
					activity.openUrlWithHistory(result.getExtra());
				}
				return true;

		}
	}
	
	public ContextMenuOpenListener(MainActivity activity, WebView.HitTestResult result, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.result = result;
	}
}
