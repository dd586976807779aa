package com.lanretix.familysmile.mvno;

import android.view.MenuItem;
import android.webkit.WebView;
import util.DeviceUtils;

final class OpenLinkMenuListener implements MenuItem.OnMenuItemClickListener {

	final MainActivity activity;
	final WebView.HitTestResult result;

	OpenLinkMenuListener(MainActivity activity, WebView.HitTestResult result) {
		this.activity = activity;
		this.result = result;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		// From Q on, storage permission is not checked. On earlier versions without permission,
		// the download asks for the permission first instead of starting.
		if (DeviceUtils.isAtLeastQ() || MainActivity.hasStoragePermission(activity))
			MainActivity.startDownloadFromActivity(activity, result.getExtra(), activity.tabs.getActiveWebView().getSettings().getUserAgentString());
		else
			MainActivity.requestDownloadPermission(activity, result.getExtra(), activity.tabs.getActiveWebView().getSettings().getUserAgentString());
		return true;
	}
}
