/*
 * Click handler for MainActivity controls: mode 0 steps back in the active WebView, mode 1 stops
 * page loading, and any other mode starts registration with the stored affiliate key.
 */
package com.lanretix.familysmile.mvno;

import android.view.View;
import android.webkit.WebView;

final class NavigationClickListener implements View.OnClickListener {
	
	final MainActivity activity;
	public final int mode;
	
	public NavigationClickListener(MainActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View view) {
		switch (mode) {
			default:
				activity.showAuthentication(SettingsStore.requireInstance().getAffiliateKey(), "regist_start", false, false);
				break;

			case 0:
				WebView webView = activity.tabs.getActiveWebView();
				if (webView != null) {
					// Only a negative offset moves the page, so -2 goes back two entries, while 0
					// or a positive value leaves it where it is.
					int offset = activity.getBackOffset(webView);
					if (offset < 0) webView.goBackOrForward(offset);
				}
				break;

			case 1:
				activity.stopPageLoad();
				break;

		}
	}
}
