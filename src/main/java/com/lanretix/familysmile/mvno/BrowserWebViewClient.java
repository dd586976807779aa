package com.lanretix.familysmile.mvno;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import util.DeviceUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Serves one BrowserWindow. Most callbacks act only while that window is current and otherwise
 * fall back to the default WebViewClient behaviour.
 */
final class BrowserWebViewClient extends WebViewClient
{
    final BrowserWindow browserTab;

    public final void doUpdateVisitedHistory(final WebView webView, final String s, final boolean b) {
        // History is saved only when the reported URL is the one the view now shows, and only if
        // the user keeps history.
        if (webView.getUrl().equals(s)) {
            final MainActivity activity = this.browserTab.manager.getActivity();
            final String title = webView.getTitle();
            if (AppPreferences.requireInstance().isRememberHistory()) {
                new SaveTitleTask(activity, title, s).execute(new Void[0]);
            }
        }
    }
    
    public final void onFormResubmission(final WebView webView, final Message message, final Message message2) {
        // Only the shown window asks. OK sends the resend message, and Cancel or dismissal sends
        // the other one.
        if (BrowserWindow.isCurrent(this.browserTab)) {
            final MainActivity activity = this.browserTab.manager.getActivity();
            new AlertDialog.Builder(activity).setTitle(R.string.cfm_title_resubmission).setMessage(R.string.cfm_resubmission).setPositiveButton(android.R.string.ok, new DialogActionListener(activity, message2, 0)).setNegativeButton(android.R.string.cancel, new RetryClickListener(activity, message, 1)).setOnCancelListener(new MessageCancelListener(message)).show();
            return;
        }
        super.onFormResubmission(webView, message, message2);
    }
    
    public final void onPageFinished(final WebView webView, final String s) {
        super.onPageFinished(webView, s);
        // loading is true only between page start and page finish.
        this.browserTab.loading = false;
        // A blocked page receives its URL and category through setBlockData. Both are escaped so
        // quotes cannot end the string literal.
        if (this.browserTab.blockedUrl != null) {
            webView.loadUrl(new StringBuilder("javascript:setBlockData('").append(escapeJsString(String.valueOf(this.browserTab.blockedUrl))).append("', '").append(escapeJsString(String.valueOf(this.browserTab.category))).append("');").toString());
        }
        if (BrowserWindow.isCurrent(this.browserTab)) {
            this.browserTab.manager.getActivity().onPageFinished(webView, s);
        }
    }
    
    public final void onPageStarted(final WebView webView, final String s, final Bitmap bitmap) {
        if (((FamilySmile)this.browserTab.manager.getActivity().getApplication()).isSafeSearchEnabled()) {
            if (!CookieUtil.isSearchPage(s)) {
                if (this.browserTab.blockedUrl != null) {
                    this.browserTab.stopped = false;
                }
                if (this.browserTab.restorePendingTCookie()) {
                    this.browserTab.manager.getActivity().openUrlWithHistory(s);
                }
            }
            else {
                if (!CookieUtil.isSearchUrl(s)) {
                    this.browserTab.restorePendingTCookie();
                }
                // Before Lollipop, the first start of a search page is reopened through
                // openUrlWithHistory instead. The early return skips super and the activity
                // callback, and the next start clears stopped.
                if (!DeviceUtils.isAtLeastLollipop() && !this.browserTab.stopped) {
                    this.browserTab.manager.getActivity().openUrlWithHistory(s);
                    this.browserTab.stopped = true;
                    return;
                }
                this.browserTab.stopped = false;
            }
        }
        else {
            if (this.browserTab.restorePendingTCookie()) {
                this.browserTab.manager.getActivity().openUrlWithHistory(s);
            }
            this.browserTab.stopped = false;
        }
        super.onPageStarted(webView, s, bitmap);
        // Set after super so the flag marks a page that is loading.
        this.browserTab.loading = true;
        if (BrowserWindow.isCurrent(this.browserTab)) {
            this.browserTab.manager.getActivity().onPageStarted(s, bitmap);
        }
    }
    
    public final void onReceivedError(final WebView webView, final int n, final String description, final String s) {
        // These five codes produce no message at all.
        if (n != ERROR_FILE && n != ERROR_BAD_URL && n != ERROR_UNSUPPORTED_SCHEME && n != ERROR_CONNECT && n != ERROR_HOST_LOOKUP) {
            if (!BrowserWindow.isCurrent(this.browserTab)) {
                // A window that isn't shown keeps its errors, one per error code.
                if (this.browserTab.pendingErrors == null) {
                    this.browserTab.pendingErrors = new LinkedList<>();
                }
                boolean b = false;
                // Only the first description for each code is kept.
                for (Pair pair : (List<Pair>)this.browserTab.pendingErrors) {
                    if (n == ((Integer)pair.first).intValue()) {
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    this.browserTab.pendingErrors.add(Pair.create(Integer.valueOf(n), description));
                }
                return;
            }
            this.browserTab.showError(description);
        }
    }
    
    public final void onReceivedHttpAuthRequest(final WebView webView, final HttpAuthHandler httpAuthHandler, final String host, final String realm) {
        // Only the shown window prompts. Others get the default handling, which cancels the
        // request.
        if (BrowserWindow.isCurrent(this.browserTab)) {
            this.browserTab.manager.getActivity().onHttpAuthRequest(webView, httpAuthHandler, host, realm);
            return;
        }
        super.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
    }
    
    public final void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, final SslError sslError) {
        if (BrowserWindow.isCurrent(this.browserTab)) {
            final MainActivity activity = this.browserTab.manager.getActivity();
            final WebViewClient webViewClient = this.browserTab.webViewClient;
            final StringBuffer sb = new StringBuffer();
            // Each flagged problem adds its own line, so several can appear together.
            if (sslError.hasError(SslError.SSL_EXPIRED)) {
                sb.append(activity.getString(R.string.err_ssl_expired) + "\n");
            }
            if (sslError.hasError(SslError.SSL_IDMISMATCH)) {
                sb.append(activity.getString(R.string.err_ssl_id_mismatch) + "\n");
            }
            if (sslError.hasError(SslError.SSL_NOTYETVALID)) {
                sb.append(activity.getString(R.string.err_ssl_not_valid) + "\n");
            }
            if (sslError.hasError(SslError.SSL_UNTRUSTED)) {
                sb.append(activity.getString(R.string.err_ssl_untrusted) + "\n");
            }
            if (sslError.hasError(SslError.SSL_DATE_INVALID)) {
                sb.append(activity.getString(R.string.err_ssl_date_invalid) + "\n");
            }
            final View inflate = LayoutInflater.from(activity).inflate(R.layout.ssl_alert, null);
            ((TextView)inflate.findViewById(R.id.text_details)).setText(sb.toString());
            final TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
            final int resourceId = typedValue.resourceId;
            new AlertDialog.Builder(activity).setIcon(resourceId).setTitle(R.string.err_title_ssl).setView(inflate).setPositiveButton(R.string.button_continue, new DialogActionListener(activity, sslErrorHandler, 1)).setNeutralButton(R.string.cert_button_view, new SslCertDialogListener(activity, webView, webViewClient, sslErrorHandler, sslError)).setNegativeButton(android.R.string.cancel, new SslCancelOrSetupListener(activity, sslErrorHandler, webView, 0)).setOnCancelListener(new SslCancelLoadListener(sslErrorHandler, webView)).show();
            return;
        }
        // A window that isn't shown gets the default handling, which cancels the load.
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
    }
    
    public final boolean shouldOverrideUrlLoading(final WebView webView, final String s) {
        // With filtering off, stopped is always cleared, so navigation is never swallowed.
        if (!((FamilySmile)this.browserTab.manager.getActivity().getApplication()).isSafeSearchEnabled()) {
            this.browserTab.stopped = false;
        }
        // While stopped is set, every navigation is consumed and nothing loads.
        if (this.browserTab.stopped) {
            return true;
        }
        this.browserTab.restorePendingTCookie();
        if (BrowserWindow.isCurrent(this.browserTab)) {
            final Uri parse = Uri.parse(s);
            // This app link is handled here and never loaded. sequence=unreg_finish shows
            // completion, and otherwise usetemplic=1 stores the flag.
            if ("familysmilev://term_id_set".equals(parse.getScheme() + "://" + parse.getHost())) {
                final String termId = parse.getQueryParameter("term_id");
                final String sequence = parse.getQueryParameter("sequence");
                final String useTemplic = parse.getQueryParameter("usetemplic");
                boolean showComplete = false;
                if (sequence != null && sequence.equals("unreg_finish")) {
                    showComplete = true;
                }
                else if (useTemplic != null && useTemplic.equals("1")) {
                    SettingsStore.requireInstance().setUseTemplic(Boolean.TRUE);
                }
                this.browserTab.manager.getActivity().showAuthentication(termId, sequence, true, showComplete);
                return true;
            }
            return this.browserTab.manager.getActivity().shouldOverrideUrl(webView, s);
        }
        else {
            // Windows that aren't shown let the WebView load the URL itself.
            return false;
        }
    }
    
    BrowserWebViewClient(final BrowserWindow browserTab) {
        super();
        this.browserTab = browserTab;
    }

    // Writes every character other than ASCII letters and digits as a \\uXXXX escape for a JavaScript string literal.
    private static String escapeJsString(final String s) {
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            }
            else {
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            }
        }
        return sb.toString();
    }
}
