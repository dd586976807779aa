/*
 * Context-menu handler that copies the hit-test result's extra string to the clipboard through the
 * application context, and reports the click as handled.
 */
package com.lanretix.familysmile.mvno;

import android.view.MenuItem;
import android.webkit.WebView;
import util.DeviceUtils;

final class CopyLinkMenuListener implements MenuItem.OnMenuItemClickListener {
	
	final MainActivity activity;
	final WebView.HitTestResult result;
	
	CopyLinkMenuListener(MainActivity activity, WebView.HitTestResult result) {
		this.activity = activity;
		this.result = result;
	}
	
	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		DeviceUtils.copyToClipboard(activity.getApplicationContext(), result.getExtra());
		return true;
	}
}
