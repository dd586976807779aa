/*
 * Shows the policy page in a WebView, with agree and disagree buttons and a yes/no dialog opened
 * as soon as the screen is created. Back first walks the WebView history and re-shows the progress
 * bar. Once there is no history left, it finishes with result 99. onPause and onResume suspend and
 * resume the WebView timers. onDestroy detaches and destroys the view and clears the field, so no
 * other lifecycle method may run after it.
 */
package com.lanretix.familysmile.mvno;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import util.DeviceUtils;

@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
public class AppPrivacyPolicyActivity extends Activity {

	// Set in onCreate and nulled in onDestroy. onBackPressed, onPause and onResume dereference it
	// without a null check.
	WebView webView;
	// onDestroy dismisses it only if it is set and showing; the AlertDialog built in onCreate is
	// not stored in it.
	Dialog dialog;

	@Override
	public final void onBackPressed() {
        // Going back starts a new page load, so the spinner is shown again just as for the first
        // load.
        if (webView.canGoBack()) {
            webView.goBack();

            // ロード中画面表示
            ProgressBar progress = findViewById(R.id.privacy_policy_progress);
            progress.setVisibility(View.VISIBLE);
            progress.setIndeterminate(true);

		} else {
			// Result code 99 with an empty Intent tells the caller that the user backed out of the
			// page.
			setResult(99, new Intent());
			finish();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Inflation is retried once; a second failure propagates out of onCreate.
			setContentView(R.layout.app_privacy_policy);
		} catch (Throwable e) {
            setContentView(R.layout.app_privacy_policy);
		}

        // WebView 設定
		webView = (WebView) findViewById(R.id.privacy_policy_webview);
		webView.setWebViewClient(new PrivacyPolicyWebViewClient(this));
		webView.setWebChromeClient(new PrivacyPolicyChromeClient(this));

		WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);// 画面幅に合わせて縮小表示
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);                                    // JavaScript有効化
		settings.setJavaScriptCanOpenWindowsAutomatically(false);         // JavaScriptを自動でwindowsを開くようにするかを指定します。
		// Plugin state is set only below Q.
		if (!DeviceUtils.isAtLeastQ()) {
			settings.setPluginState(WebSettings.PluginState.ON);                    // Flash使用を可能
		}
		settings.setDomStorageEnabled(true);                                    // ローカルデータの保存
		settings.setGeolocationEnabled(false);                                  // Geolocation無効

		// Third-party cookies are enabled for this view only on Lollipop and later.
		if (DeviceUtils.isAtLeastLollipop()) {
			// setAcceptThirdPartyCookies(WebView, boolean) so the current
			// WebView can set a cookie
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// UserAgentの取得
		String ua = settings.getUserAgentString();
		try {
			// The rewrite applies only on non-tablets whose agent lacks "Mobile". Each
			// space-separated token containing "Chrome" gets " Mobile" after it. For example, "X
			// Chrome/100.0 Safari/537.36" becomes "X Chrome/100.0 Mobile Safari/537.36".
			if (!DeviceUtils.isTablet(this)) {
				if (ua.indexOf("Mobile") == -1) {
					// スマートフォン判定キーワード「Mobile」を Chrome/... の後ろに追加
					String[] temp = ua.split(" ");
					StringBuilder sb = new StringBuilder();
					for (String t : temp) {
						if (sb.length() > 0) {
							sb.append(" ");
						}

						if (t.indexOf("Chrome") == -1) {
							sb.append(t);
						} else {
							sb.append(t).append(" ").append("Mobile");
						}
					}
					// ua is replaced only after the whole rebuild succeeds, so on an exception the
					// original agent string is set below unchanged.
					ua = sb.toString();
				}
			}
		} catch (Throwable th) {
			// 文字列操作に失敗しても構わない。
			Log.e("NS_FamilySmile", "Failed to operate UserAgent. ua=" + ua, th);
		}
		settings.setUserAgentString(ua);

		// スクロールバーのスタイル
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		webView.loadUrl("https://www.provider.example/app-policy/android/app-policy-abst-1.1.html");

		// ロード中画面表示（最初のロード時のみ）
		ProgressBar progress = findViewById(R.id.privacy_policy_progress);
		// Shown before loadUrl can finish, so the spinner covers the first load.
		progress.setVisibility(View.VISIBLE);
		progress.setIndeterminate(true);

        // 「同意しない」ボタンでのクリック処理
		Button skipButton = (Button) findViewById(R.id.button_disagree);
		skipButton.setOnClickListener(new ActionClickListener(this, 3));

		// 「同意して開始」ボタンでのクリック処理
		Button startButton = (Button) findViewById(R.id.button_agree);
		startButton.setOnClickListener(new PermissionClickListener(this, 0));

        // The dialog opens on every onCreate, including each recreation of the activity. Since it
        // is cancelable, it can be dismissed without choosing either button.
        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.app_name)
                .setMessage(R.string.check_conflict_dialog_msg)
                .setPositiveButton(android.R.string.yes, new PositiveClickListener(this, 0))
                .setNegativeButton(android.R.string.no, new DialogClickListener(this, 1))
                .show();
    }

    @Override
    protected final void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        // Loading is stopped and both clients are detached before the view is removed from its
        // parent and destroyed. The getParent cast assumes the view is still attached.
        webView.stopLoading();
        webView.clearCache(true);
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // pauseTimers affects every WebView in the process, not just this one; onResume's
        // resumeTimers undoes it.
        webView.pauseTimers();
        try {
            webView.onPause();
        } catch (Exception e) {
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        webView.resumeTimers();
        try {
            webView.onResume();
        } catch (Exception e) {
        }
    }
}
