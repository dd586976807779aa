/*
 * Drives DownloadsServiceV11 and MainActivity's download handling against a local HTTP server,
 * asserting on the stored rows, the posted notifications and the files written. Service tests
 * build the service with a start intent and poll with waitFor, since the downloads finish
 * asynchronously. Browser tests fire the WebView's download listener and follow the picker,
 * permission and confirm steps to the start intent it sends. Each test gets a new LocalHttp; when
 * its gate is set, the gate stalls the body so mid-download state can be checked. tearDown opens
 * any gate before stopping the server so nothing stays blocked.
 */
package com.lanretix.familysmile.mvno.downloads;

import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.BODY;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.app;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.notification;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.progressText;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.rows;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.startIntent;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.text;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lanretix.familysmile.mvno.MainActivity;
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.TestState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadsServiceV11Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DownloadTestSupport.LocalHttp http;

    @Before
    public void setUp() throws Exception {
        TestState.licensed();
        DownloadTestSupport.reset();
        http = new DownloadTestSupport.LocalHttp();
    }

    @After
    public void tearDown() {
        // The gate is set only by tests that stall the server.
        if (http.gate != null) {
            http.gate.countDown();
        }
        http.server.stop(0);
    }

    private static List<Notification> allNotifications() {
        // Every notification currently posted, for tests that do not know the notification id in
        // advance.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static long onlyRowId() {
        // Rows read as id:status:bytes; this takes the id of the first row and throws if there is
        // none.
        return Long.parseLong(rows().get(0).split(":")[0]);
    }

    @Test
    public void startShowsProgressThenWritesFileAndResultNotification() throws Exception {
        File doc = tmp.newFile("report.pdf");
        http.gate = new CountDownLatch(1);
        Robolectric.buildService(DownloadsServiceV11.class,
                startIntent(DownloadsServiceV11.class, http.url("/report.pdf"), doc)).create().startCommand(0, 1);

        // 40 KB + 4 KB of 64 KB, then the server stalls
        waitFor(() -> rows().size() == 1 && rows().get(0).endsWith(":258:45056")
                && "68%".equals(progressText(notification(onlyRowId()))));
        // The wait above needs 40960 + 4096 = 45056 bytes stored with the row; 45056 of 65536 is
        // 68.75%, which the notification shows as 68%, so the percentage is rounded down.
        long id = onlyRowId();
        // While the download runs its notification is ongoing, so it cannot be swiped away.
        assertTrue((notification(id).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // http.cookies holds the Cookie values the server received: one request so far, carrying
        // sid=42.
        assertEquals(Arrays.asList("sid=42"), http.cookies);

        http.gate.countDown();
        waitFor(() -> "Download complete".equals(text(notification(id))));
        assertArrayEquals(BODY, Files.readAllBytes(doc.toPath()));
        // The result notification's tap intent views the document file itself.
        Intent open = shadowOf(notification(id).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(doc), open.getData());
        // On Q and later the finished download lives in the document; its row goes.
        waitFor(() -> rows().isEmpty());
    }

    @Test
    public void urlTheFilterBlocksIsNotDownloaded() throws Exception {
        File doc = tmp.newFile("game.pdf");
        // games.example is in a category the term's preset blocks; the local server answers for it
        // as the HTTP proxy (the filter servers on 127.0.0.1 are not proxied).
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.server.getAddress().getPort()));
        // The proxy properties must be set before the service starts, and they are cleared in
        // finally so later tests in the same JVM connect directly.
        try {
            Robolectric.buildService(DownloadsServiceV11.class, startIntent(DownloadsServiceV11.class,
                    "http://games.example/game.pdf", doc)).create().startCommand(0, 1);
            waitFor(() -> allNotifications().stream().anyMatch(n -> "Download blocked".equals(text(n))));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // Exactly one request reached the local server, yet the document stayed empty: the reply
        // was never written to it.
        assertEquals(1, http.ranges.size());
        assertEquals(0, doc.length());
    }

    @Test
    public void httpErrorEndsInFailedNotificationThatOpensTheDownloads() throws Exception {
        File doc = tmp.newFile("missing.pdf");
        Robolectric.buildService(DownloadsServiceV11.class,
                startIntent(DownloadsServiceV11.class, http.url("/missing.pdf"), doc)).create().startCommand(0, 1);
        waitFor(() -> allNotifications().stream().anyMatch(n -> "Download failed".equals(text(n))));
        // get(0) assumes the failure notification is the only one posted.
        Notification n = allNotifications().get(0);
        // A failed download's tap opens the browser's download view rather than a file.
        assertEquals("com.lanretix.familysmile.mvno.MainActivity.ACTION_VIEW_DOWNLOAD",
                shadowOf(n.contentIntent).getSavedIntent().getAction());
        // As with a finished download, the failed row is removed.
        waitFor(() -> rows().isEmpty());
    }

    @Test
    public void pageDownloadOfUnknownTypeIsLookedUpThenSavedToThePickedDocument() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = http.url("/report.pdf");
        // The cookie set here for the URL is what reaches the start intent's cookies extra below.
        CookieManager.getInstance().setCookie(url, "sid=42");
        MainActivity browser = DownloadTestSupport.browser().get();
        WebView web = DownloadTestSupport.webView(browser.getWindow().getDecorView());
        // no MIME type from the page: a HEAD request asks the server first
        shadowOf(web).getDownloadListener().onDownloadStart(url, "TestAgent", null, null, BODY.length);
        // A one-slot array lets the polling lambda keep the picker request it finds, since the
        // picker starts only after the HEAD lookup.
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (picker[0] = shadowOf(browser).getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker[0].intent.getAction());
        // The MIME type comes from the HEAD reply, since the page gave none.
        assertEquals("application/pdf", picker[0].intent.getType());
        assertEquals("report.pdf", picker[0].intent.getStringExtra(Intent.EXTRA_TITLE));

        File doc = tmp.newFile("report.pdf");
        // Returns doc's file Uri as the picked document.
        shadowOf(browser).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        Intent start = DownloadTestSupport.startedService(DownloadsServiceV11.class, "start");
        // The start intent carries the page URL, the picked document, the looked-up type, the
        // page's user agent and its cookie.
        assertEquals(Arrays.asList(url, Uri.fromFile(doc).toString(), "application/pdf", "TestAgent", "sid=42"),
                Arrays.asList(start.getStringExtra("url"), start.getStringExtra("uri"), start.getStringExtra("mime_type"),
                        start.getStringExtra("user_agent"), start.getStringExtra("cookies")));
        assertEquals(app().getString(R.string.downloads_pending), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelFromTheNotificationIsConfirmedAndStopsTheDownload() throws Exception {
        // The browser exists before the cancel click, so the intent that click launches can be
        // delivered to it with newIntent.
        ActivityController<MainActivity> browser = DownloadTestSupport.browser();
        File doc = tmp.newFile("big.pdf");
        http.gate = new CountDownLatch(1);
        ServiceController<DownloadsServiceV11> service = Robolectric.buildService(DownloadsServiceV11.class,
                startIntent(DownloadsServiceV11.class, http.url("/big.pdf"), doc)).create().startCommand(0, 1);
        waitFor(() -> rows().size() == 1 && "68%".equals(progressText(notification(onlyRowId()))));
        long id = onlyRowId();
        // Clearing earlier started activities makes getNextStartedActivity below return the one
        // the cancel button launched.
        shadowOf(app()).clearNextStartedActivities();

        // the cancel button goes to the browser, which asks first and then tells the service
        View progress = notification(id).contentView.apply(app(), new FrameLayout(app()));
        // The notification's RemoteViews were applied into a throwaway layout to get a real view
        // whose cancel button can be clicked.
        progress.findViewById(R.id.download_notification_button_cancel).performClick();
        browser.newIntent(shadowOf(app()).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets queued main-thread work run before the started service
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records startService rather than running it, so the recorded cancel intent
        // is fed by hand to the same service with start id 2.
        service.withIntent(DownloadTestSupport.startedService(DownloadsServiceV11.class,
                "jp.netstar.familysmile.downloads.DownloadsServiceV11.ACTION_CANCEL_DOWNLOAD")).startCommand(0, 2);
        // The row and its notification go while the server is still stalled.
        waitFor(() -> rows().isEmpty());
        assertNull(notification(id));
        // Releasing the gate lets the transfer end; the notification must not come back and the
        // file stays shorter than BODY.
        http.gate.countDown();
        waitFor(() -> service.get().getItemCount() == 0);
        assertNull(notification(id));
        assertTrue(doc.length() < BODY.length);
    }

    @Test
    public void downloadsStartedOfflineAreParkedAndCountedOnce() throws Exception {
        DownloadTestSupport.setNetwork(false);
        // Created with no intent, so the task set can be swapped in before the first start
        // command.
        ServiceController<DownloadsServiceV11> service = Robolectric.buildService(DownloadsServiceV11.class).create();
        // a task counted only after it started may already have ended and stay counted
        List<Thread.State> statesWhenCounted = Collections.synchronizedList(new ArrayList<>());
        // Recording each task's thread state as it is added shows whether the service counts a
        // task before or after starting it.
        service.get().activeTasks = new HashSet<DownloadTask>() {
            @Override
            public boolean add(DownloadTask task) {
                statesWhenCounted.add(task.getState());
                return super.add(task);
            }
        };
        service.withIntent(startIntent(DownloadsServiceV11.class, http.url("/a.pdf"), tmp.newFile("a.pdf")))
                .startCommand(0, 1);
        service.withIntent(startIntent(DownloadsServiceV11.class, http.url("/b.pdf"), tmp.newFile("b.pdf")))
                .startCommand(0, 2);
        // Offline, both rows settle on status 257 instead of downloading.
        waitFor(() -> rows().size() == 2 && rows().stream().allMatch(r -> r.contains(":257:")));
        assertEquals(Arrays.asList(Thread.State.NEW, Thread.State.NEW), statesWhenCounted);
        // Once no task is active, both parked downloads are still counted, each once.
        waitFor(() -> service.get().activeTasks.isEmpty());
        assertEquals(2, service.get().getItemCount());
    }

    @Test
    public void parkedDownloadResumesWithRangeWhenNetworkReturns() throws Exception {
        File doc = tmp.newFile("part.pdf");
        // The first 1000 bytes of BODY are already on disk and the inserted row records 1000
        // bytes.
        Files.write(doc.toPath(), Arrays.copyOf(BODY, 1000));
        long id = DownloadTestSupport.insertRow(http.url("/part.pdf"), null, 258, 1000, doc);
        DownloadTestSupport.setNetwork(false);
        ServiceController<DownloadsServiceV11> service = Robolectric.buildService(DownloadsServiceV11.class,
                new Intent(app(), DownloadsServiceV11.class).putExtra("action", "restore")).create().startCommand(0, 1);
        // Restoring offline registers the item but sends no request.
        assertEquals(1, service.get().getItemCount());
        assertTrue(http.ranges.isEmpty());

        DownloadTestSupport.setNetwork(true);
        // The connectivity broadcast with a connected NetworkInfo is what resumes the parked
        // download.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, DownloadTestSupport.connected()));
        waitFor(() -> "Download complete".equals(text(notification(id))));
        // The only request asks for bytes from offset 1000 on; appending the remaining 64536 of
        // 65536 bytes rebuilds BODY.
        assertEquals(Arrays.asList("bytes=1000-"), http.ranges);
        assertArrayEquals(BODY, Files.readAllBytes(doc.toPath()));
    }

    @Test
    public void resetFromSettingsClearsOnlyFinishedDownloads() throws Exception {
        // from Q the settings screen clears finished downloads through its reset entry
        ActivityController<MainActivity> browser = DownloadTestSupport.browser();
        DownloadTestSupport.insertRow("http://127.0.0.1:1/a.pdf", tmp.getRoot(), 512, BODY.length, null);
        DownloadTestSupport.insertRow("http://127.0.0.1:1/b.pdf", tmp.getRoot(), 528, 0, null);
        long running = DownloadTestSupport.insertRow("http://127.0.0.1:1/c.pdf", tmp.getRoot(), 258, 10, null);
        browser.newIntent(new Intent("com.lanretix.familysmile.mvno.RESET"));
        // Rows read id:status:bytes; of the three inserted rows only the one with status 258 is
        // left after the reset intent.
        waitFor(() -> rows().equals(Arrays.asList(running + ":258:10")));
    }

    @Test
    public void beforeQPageDownloadAsksForStorageThenSavesToPublicDownloads() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is forced to 28 by reflection and restored in finally,
        // or later tests would see 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // as on a device, Downloads lies in external storage (FileProvider's root)
            ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
            CookieSyncManager.createInstance(app()); // FamilySmile.onCreate's before-Q step (it ran on 35)
            String url = http.url("/report.pdf");
            MainActivity browser = DownloadTestSupport.browser().get();
            WebView web = DownloadTestSupport.webView(browser.getWindow().getDecorView());
            // A MIME type is given here, so storage permission is asked first instead of a HEAD
            // request.
            shadowOf(web).getDownloadListener().onDownloadStart(url, "TestAgent", null, "application/pdf", BODY.length);
            ShadowActivity.PermissionsRequest ask = shadowOf(browser).getLastRequestedPermission();
            // The browser asks for WRITE_EXTERNAL_STORAGE with request code 2, which the result
            // below must repeat.
            assertEquals(2, ask.requestCode);
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ask.requestedPermissions);

            shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Grant result 0 is PackageManager.PERMISSION_GRANTED; the confirmation dialog's
            // positive button then leads to the start intent.
            browser.onRequestPermissionsResult(2, ask.requestedPermissions, new int[] {0});
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app().getString(R.string.downloads_pending), ShadowToast.getTextOfLatestToast());
            Intent start = DownloadTestSupport.startedService(DownloadsServiceV11.class, "start");
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Before Q the start intent names a destination directory, not a picked document.
            assertEquals(dir.getAbsolutePath(), start.getStringExtra("dest"));

            // The service runs the very intent the browser sent.
            Robolectric.buildService(DownloadsServiceV11.class, start).create().startCommand(0, 1);
            waitFor(() -> rows().size() == 1 && "Download complete".equals(text(notification(onlyRowId()))));
            assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "report.pdf").toPath()));
            // Unlike the Q path, the finished row stays, holding the full byte count.
            assertTrue(rows().get(0).endsWith(":512:" + BODY.length));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
