/*
 * Drives AppPrivacyPolicyActivity under Robolectric through its three exits. Each test first calls
 * start(), which clears the conflict notice and checks the policy page the WebView loads. The
 * tests then agree, disagree, press back, or feed load errors to the WebViewClient. They read back
 * the result code, the stored consent flag and the WebView's go-back and reload counts. Result
 * code -1 is Activity.RESULT_OK, and 99 is the code the screen uses for a refusal.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import util.DeviceUtils;

/** The privacy-policy screen of the setup gate: agree, disagree / back, load error. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPrivacyPolicyTest {

    /**
     * Hand-built request for the top-level page, because Robolectric supplies no real request to
     * pass to onReceivedError; it reports a main-frame GET with an empty header map.
     */
    static final WebResourceRequest MAIN_FRAME = new WebResourceRequest() {
        public Uri getUrl() { return Uri.parse("https://www.provider.example/"); }
        public boolean isForMainFrame() { return true; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return false; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
    /**
     * Host-lookup failure handed to the WebViewClient to simulate a page that cannot be reached.
     */
    static final WebResourceError ERROR = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /**
     * setup() takes the activity through create, start and resume, so the conflict notice is
     * already showing when it is read. Any test that skips this helper would find that dialog in
     * front of the one it expects.
     */
    private AppPrivacyPolicyActivity start() {
        ActivityController<AppPrivacyPolicyActivity> c = Robolectric.buildActivity(AppPrivacyPolicyActivity.class).setup();
        AppPrivacyPolicyActivity a = c.get();
        // The conflict notice comes first; "yes" only closes it.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.check_conflict_dialog_msg), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(a.isFinishing());
        assertEquals("https://www.provider.example/app-policy/android/app-policy-abst-1.1.html",
                shadowOf(a.webView).getLastLoadedUrl());
        return a;
    }

    @Test
    public void agreeStoresConsentAndGoesOn() {
        AppPrivacyPolicyActivity a = start();
        a.findViewById(R.id.button_agree).performClick();
        assertTrue(a.isFinishing());
        // -1 is Activity.RESULT_OK; together with permFlg it is what MainActivity's gate reads as
        // consent.
        assertEquals(-1, shadowOf(a).getResultCode());
        assertTrue(DeviceUtils.getPreferences(a, "SHARED_PREFS_PERMISSION").getBoolean("permFlg", false));
        assertTrue(((FamilySmile) a.getApplication()).isNotificationRequested());
    }

    @Test
    public void disagreeOrBackFinishesWith99() {
        AppPrivacyPolicyActivity a = start();
        a.findViewById(R.id.button_disagree).performClick();
        assertTrue(a.isFinishing());
        assertEquals(99, shadowOf(a).getResultCode());

        AppPrivacyPolicyActivity b = start();
        // With history present, back must step the WebView back once and leave the activity open;
        // only an empty history turns back into a refusal.
        shadowOf(b.webView).setCanGoBack(true);
        b.onBackPressed();
        assertFalse(b.isFinishing());
        assertEquals(1, shadowOf(b.webView).getGoBackInvocations());
        shadowOf(b.webView).setCanGoBack(false);
        b.onBackPressed();
        assertEquals(99, shadowOf(b).getResultCode());
    }

    @Test
    public void loadErrorOffersRetryAndFinish() {
        AppPrivacyPolicyActivity a = start();
        WebView web = a.webView;
        // The shadow returns the client the activity installed, so the call runs the activity's
        // own error handling.
        shadowOf(web).getWebViewClient().onReceivedError(web, MAIN_FRAME, ERROR);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.privacy_policy_message_error_load), shadowOf(error).getMessage().toString());
        // A second error while the dialog shows opens no second dialog.
        shadowOf(web).getWebViewClient().onReceivedError(web, MAIN_FRAME, ERROR);
        assertEquals(error, ShadowAlertDialog.getLatestAlertDialog());

        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry's reload is run after the click, so the looper is drained before the reload
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        ProgressBar progress = a.findViewById(R.id.privacy_policy_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(progress.isIndeterminate());
        assertFalse(a.isFinishing());

        // The first dialog was closed by the retry, so a new error opens a fresh one; its negative
        // button ends the screen with the same 99 as disagree.
        shadowOf(web).getWebViewClient().onReceivedError(web, MAIN_FRAME, ERROR);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(99, shadowOf(a).getResultCode());
    }
}
