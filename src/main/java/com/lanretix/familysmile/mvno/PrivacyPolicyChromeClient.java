/*
 * Mirrors WebView load progress onto the policy screen's progress bar.
 */
package com.lanretix.familysmile.mvno;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

final class PrivacyPolicyChromeClient extends WebChromeClient {
    final AppPrivacyPolicyActivity activity;

    PrivacyPolicyChromeClient(AppPrivacyPolicyActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progress = (ProgressBar) this.activity.findViewById(R.id.privacy_policy_progress);
        // Clamped to 0..100, so 120 shows as 100 and -5 as 0. The bar is looked up on every call,
        // so the view must exist in the activity's layout.
        progress.setProgress(Math.max(0, Math.min(100, newProgress)));
    }
}
