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
		// access$4100 runs instead of access$4200.
		if (DeviceUtils.isAtLeastQ() || MainActivity.hasStoragePermission(activity))
			MainActivity.access$4200(activity, result.getExtra(), activity.tabs.getCurrentWebView().getSettings().getUserAgentString());
		else
			MainActivity.access$4100(activity, result.getExtra(), activity.tabs.getCurrentWebView().getSettings().getUserAgentString());
		return true;
	}
}
