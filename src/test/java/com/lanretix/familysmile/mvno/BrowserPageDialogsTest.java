/*
 * Feeds page callbacks straight into the WebViewClient of a launched MainActivity's tabs. It
 * checks the dialogs that client raises and how their buttons answer the WebView's handlers. Each
 * handler is a stub that appends to calls, so the order and content of that list show which
 * handler method a button reached. Every dialog lookup idles the main looper first and every click
 * idles afterwards, because dialogs and their outcomes are delivered through that looper. The last
 * test also covers errors from a background tab, which wait until that tab is brought to the
 * front.
 */
package com.lanretix.familysmile.mvno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Dialogs that BrowserWebViewClient raises from page callbacks of the shown tab. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPageDialogsTest {
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    /**
     * Records handler calls in order, and the tests compare its toString, for example "[kid:pw1,
     * cancel]".
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // Background work runs inline on the calling thread, so setup has finished it before the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestState.licensed();
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The active tab's WebView, and the client installed on it, receive every callback in
        // these tests.
        web = activity.tabs.getActiveWebView();
        client = shadowOf(web).getWebViewClient();
    }

    private static AlertDialog latest() {
        // Idles first so that a dialog posted by the callback is shown before the latest one is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles after the click so that handler calls and any follow-up dialog are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void httpAuthAsksAndSignsIn() {
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override public boolean useHttpAuthUsernamePassword() { return false; }
            @Override public void proceed(String user, String password) { calls.add(user + ":" + password); }
            @Override public void cancel() { calls.add("cancel"); }
        };
        // The dialog title combines the host and the realm through the httpauth_title format.
        client.onReceivedHttpAuthRequest(web, handler, "intra.example", "Staff");
        AlertDialog dialog = latest();
        assertEquals(activity.getString(R.string.httpauth_title, "intra.example", "Staff"),
                shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.edit_username)).setText("kid");
        ((EditText) dialog.findViewById(R.id.edit_password)).setText("pw1");
        // OK passes the typed user name and password to proceed.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[kid:pw1]", calls.toString());

        client.onReceivedHttpAuthRequest(web, handler, "intra.example", "Staff");
        // A new request shows a fresh dialog, and Cancel calls the handler's cancel instead.
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[kid:pw1, cancel]", calls.toString());
    }

    @Test
    public void sslErrorShowsProblemsCertificateAndContinues() {
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { calls.add("proceed"); }
            @Override public void cancel() { calls.add("cancel"); }
        };
        // The subject and issuer names differ, so the certificate dialog's two common-name fields
        // can be told apart.
        SslCertificate cert = new SslCertificate("CN=shop.example, O=Shop Ltd, OU=Web",
                "CN=Home Made CA, O=Nobody, OU=CA", new Date(0L), new Date(4102444800000L));
        SslError error = new SslError(SslError.SSL_UNTRUSTED, cert, "https://shop.example/");
        // The error now holds two problems: untrusted, added first, and expired, added second.
        error.addError(SslError.SSL_EXPIRED);
        client.onReceivedSslError(web, handler, error);
        AlertDialog warning = latest();
        assertEquals(activity.getString(R.string.err_title_ssl), shadowOf(warning).getTitle().toString());
        // The details list expired first even though untrusted was added first, and each line ends
        // in a newline.
        assertEquals(activity.getString(R.string.err_ssl_expired) + "\n" + activity.getString(R.string.err_ssl_untrusted) + "\n",
                ((TextView) warning.findViewById(R.id.text_details)).getText().toString());

        // The neutral button opens the certificate view, which shows the common name taken from
        // each of the two names.
        click(warning, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog certificate = latest();
        assertEquals(activity.getString(R.string.cert_title), shadowOf(certificate).getTitle().toString());
        assertEquals("shop.example", ((TextView) certificate.findViewById(R.id.text_to_common_name)).getText().toString());
        assertEquals("Home Made CA", ((TextView) certificate.findViewById(R.id.text_by_common_name)).getText().toString());
        // OK on the certificate goes back to the warning.
        click(certificate, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = latest();
        // Going back builds a new warning dialog instead of reusing an earlier one.
        assertNotSame(certificate, again);
        assertEquals(activity.getString(R.string.err_title_ssl), shadowOf(again).getTitle().toString());
        // Continue on the warning calls proceed once.
        click(again, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[proceed]", calls.toString());

        client.onReceivedSslError(web, handler, error);
        // On a second error, the negative button calls cancel.
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[proceed, cancel]", calls.toString());
    }

    @Test
    public void formResubmissionSendsTheChosenMessage() {
        Handler target = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) { calls.add(msg.what == 1 ? "resend" : "dontResend"); }
        };
        // The dontResend message has what 0 and resend has what 1. The handler runs on the main
        // looper when the idle after the click delivers the message.
        client.onFormResubmission(web, Message.obtain(target, 0), Message.obtain(target, 1));
        AlertDialog dialog = latest();
        assertEquals(activity.getString(R.string.cfm_resubmission), shadowOf(dialog).getMessage().toString());
        // The positive button sends the resend message, and the negative button sends the
        // dontResend message.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        client.onFormResubmission(web, Message.obtain(target, 0), Message.obtain(target, 1));
        click(latest(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[resend, dontResend]", calls.toString());
    }

    @Test
    public void loadErrorsShowNowOrWhenTheirTabIsShown() {
        // A timeout on the shown tab raises a dialog at once, with the error description as its
        // message.
        client.onReceivedError(web, WebViewClient.ERROR_TIMEOUT, "The connection timed out.", "https://slow.example/");
        AlertDialog shown = latest();
        assertEquals("The connection timed out.", shadowOf(shown).getMessage().toString());
        click(shown, DialogInterface.BUTTON_POSITIVE);
        // Host lookup and connect failures give no dialog.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://nowhere.example/");
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "https://nowhere.example/");
        // assertSame proves that neither failure raised a newer dialog.
        assertSame(shown, latest());

        // A tab in the background keeps one error per code until it is shown.
        int first = activity.tabs.getActiveIndex();
        // addWindow returns the new tab's index, and setActive(first) puts the original tab back
        // in front, leaving the new one in the background.
        int second = activity.tabs.addWindow(false, activity);
        activity.tabs.setActive(first);
        WebView backWeb = activity.tabs.getWindow(second).getWebView();
        WebViewClient back = shadowOf(backWeb).getWebViewClient();
        back.onReceivedError(backWeb, WebViewClient.ERROR_IO, "refused", "https://a.example/");
        // Of the two ERROR_IO reports only the first is kept, while the redirect loop is kept as
        // well because its code differs.
        back.onReceivedError(backWeb, WebViewClient.ERROR_IO, "refused again", "https://a.example/");
        back.onReceivedError(backWeb, WebViewClient.ERROR_REDIRECT_LOOP, "loop", "https://b.example/");
        assertSame(shown, latest());
        // Bringing the tab to the front raises its kept errors one at a time: first refused, then
        // loop after its OK.
        activity.tabs.setActive(second);
        AlertDialog queued = latest();
        assertEquals("refused", shadowOf(queued).getMessage().toString());
        click(queued, DialogInterface.BUTTON_POSITIVE);
        AlertDialog next = latest();
        assertEquals("loop", shadowOf(next).getMessage().toString());
        click(next, DialogInterface.BUTTON_POSITIVE);
        // No dialog follows the last kept error, which shows that the duplicate "refused again"
        // was never queued.
        assertTrue(latest() == next);
    }
}
