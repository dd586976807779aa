/*
 * Drives the privacy policy WebView. It shows and hides the progress bar around page loads and
 * offers retry or finish when a load fails. It keeps navigation inside the policy pages and hands
 * other links to other apps, while PrivacyPolicyChromeClient fills the determinate bar set up
 * here.
 */
package com.lanretix.familysmile.mvno;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

final class PrivacyPolicyWebViewClient extends WebViewClient {
    final AppPrivacyPolicyActivity activity;
    
    PrivacyPolicyWebViewClient(AppPrivacyPolicyActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        this.activity.findViewById(R.id.privacy_policy_progress).setVisibility(View.GONE);
        // Passing true clears the disk cache too, so the next load fetches the policy again.
        this.activity.webView.clearCache(true);
    }
    
    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
                ProgressBar progress = ( (ProgressBar) this.activity.findViewById(R.id.privacy_policy_progress));
        progress.setVisibility(View.VISIBLE);
        // Determinate mode lets PrivacyPolicyChromeClient show the real percentage.
        progress.setIndeterminate(false);
    }
    
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // A dialog is built only when none is showing, so repeated errors do not stack dialogs.
        if ((this.activity.dialog == null) || (!this.activity.dialog.isShowing()))
        {
            // Non-cancelable, so the user must pick retry, which reloads this view and restarts
            // the indeterminate bar, or finish.
            this.activity.dialog = new AlertDialog.Builder(activity).setTitle(R.string.privacy_policy_title_error)
            .setMessage(R.string.privacy_policy_message_error_load)
            .setCancelable(false)
            .setPositiveButton(R.string.privacy_policy_error_button_retry, new RetryClickListener(this, view, 0))
            .setNegativeButton(R.string.privacy_policy_error_button_finish, new DialogClickListener(this, 0))
            .show();
        }
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url == null) {
            // A null URL is left to the WebView's default handling.
            return false;
        }
        if ((!url.startsWith("http://www.operator.example/app-policy/")) && (!url.startsWith("https://www.operator.example/app-policy/"))) {
            // Links outside the policy pages are handed to other apps, limited to browsable targets
            try
            {
                // URI_INTENT_SCHEME accepts intent: URIs as well as plain ones. A parse failure or
                // a missing matching activity lands in the empty catch, and the link still does
                // not load here because true is returned.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                // Clearing component and selector stops the link from naming an explicit target.
                intent.setSelector(null);
                this.activity.startActivity(intent);}
            catch (Exception e) {}
        } else {
                ProgressBar progress = ( (ProgressBar) this.activity.findViewById(R.id.privacy_policy_progress));
            progress.setVisibility(View.VISIBLE);
            // Stays indeterminate until onPageStarted switches the bar to determinate progress.
            progress.setIndeterminate(true);
            return false;
        }
        return true;
    }
}
