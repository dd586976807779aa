/*
 * Shared fixtures for the downloads tests. LocalHttp serves BODY with an optional stall; reset()
 * renews singletons and FileProvider roots; setNetwork() toggles the shadow connection. Other
 * helpers build start intents matching the app's, insert and read provider rows, and inspect
 * notifications. Tests call reset() first, then insert rows or start the service, and then waitFor
 * a condition. On timeout, waitFor puts every row and notification into the failure message.
 */
package com.lanretix.familysmile.mvno.downloads;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.MainActivity;
import com.lanretix.familysmile.mvno.NSDownloadDBProvider;
import com.lanretix.familysmile.mvno.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Shared set-up of the downloads tests: a local HTTP server, rows, notifications, network. */
final class DownloadTestSupport {
    /**
     * 64 KB filled with i*31 truncated to a byte, so offsets are distinguishable; e.g. index 9
     * gives 279, stored as 23.
     */
    static final byte[] BODY = new byte[64 * 1024];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
    }

    /** Plain HTTP on 127.0.0.1; serves BODY (206 from a Range), optionally stalling: 40 KB, 1.6 s, 4 KB, gate. */
    static final class LocalHttp {
        final HttpServer server;
        /**
         * Record the Range and Cookie header of every request in arrival order, null where a
         * header was absent.
         */
        final List<String> ranges = new ArrayList<>();
        final List<String> cookies = new ArrayList<>();
        /**
         * Volatile because tests set it while handler threads read it; null serves the whole body
         * at once.
         */
        volatile CountDownLatch gate;

        LocalHttp() throws Exception {
            // Port 0 lets the system pick a free port, which url() reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Daemon threads, so a handler blocked on the gate cannot keep the JVM alive.
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", ex -> {
                String range = ex.getRequestHeaders().getFirst("Range");
                // Handlers run concurrently on pool threads, so both lists are appended under one
                // lock.
                synchronized (this) {
                    ranges.add(range);
                    cookies.add(ex.getRequestHeaders().getFirst("Cookie"));
                }
                // Any path containing "missing" gets a 404 with no body (length -1).
                if (ex.getRequestURI().getPath().contains("missing")) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                // Keeps only the digits of the header, so "bytes=16384-" gives offset 16384.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                ex.getResponseHeaders().add("Content-Type", "application/pdf");
                // Any Range header gives 206 and the rest of BODY from the offset; otherwise 200
                // and all of it.
                ex.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
                try (OutputStream os = ex.getResponseBody()) {
                    CountDownLatch g = gate;
                    // With a gate and offset 0: 40960 bytes, a 1.6 s pause, 4096 more up to 45056,
                    // then a block on the gate before the last 20480.
                    int cut = g == null ? BODY.length : Math.max(from, 40 * 1024);
                    os.write(BODY, from, cut - from);
                    os.flush();
                    if (g != null) {
                        Thread.sleep(1600);
                        os.write(BODY, cut, 4096);
                        os.flush();
                        g.await();
                        os.write(BODY, cut + 4096, BODY.length - cut - 4096);
                    }
                } catch (Exception e) {
                    // the client went away
                }
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }
    }

    /**
     * The application Robolectric created for the current test.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fresh singletons, FileProvider roots (both keep the first test's context/dirs), notifications allowed, network up. */
    static void reset() throws Exception {
        // Clearing the static instance fields makes the next access build them with this test's
        // context.
        for (Class<?> c : new Class<?>[] {DownloadDao.class, DownloadNotifier.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Granted so the notifier is allowed to post.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        setNetwork(true);
    }

    static void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline.
        shadowOf(cm).setActiveNetworkInfo(up ? connected() : null);
    }

    static NetworkInfo connected() {
        // A connected, available Wi-Fi network.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    /** The intent MainActivity sends on Q and later, writing into the document at file. */
    static Intent startIntent(Class<?> service, String url, File file) {
        // content_length equals BODY.length so the expected size matches what LocalHttp serves;
        // the cookie "sid=42" can then be found in LocalHttp.cookies.
        return new Intent(app(), service).putExtra("action", "start").putExtra("url", url)
                .putExtra("title", file.getName()).putExtra("uri", Uri.fromFile(file).toString())
                .putExtra("mime_type", "application/pdf").putExtra("content_length", (long) BODY.length)
                .putExtra("user_agent", "TestAgent").putExtra("cookies", "sid=42");
    }

    /** MainActivity as the launcher starts it (licensed state stored first), with the restore it asks for. */
    static ActivityController<MainActivity> browser() {
        // Robolectric only records startService calls, so the restore intent the activity sent is
        // taken from that record and run on a real service instance.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Robolectric.buildService(DownloadsServiceV11.class, startedService(DownloadsServiceV11.class, "restore"))
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static WebView webView(View v) {
        // Depth-first search in child order; returns the first WebView found, or null.
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first started service of that class whose "action" extra is action. */
    static Intent startedService(Class<?> service, String action) {
        // getNextStartedService consumes the record, so intents skipped here are gone for later
        // calls; returns null once the record is empty.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName()) && action.equals(i.getStringExtra("action"))) {
                return i;
            }
        }
        return null;
    }

    static long insertRow(String url, File dir, int state, long current, File document) {
        ContentValues v = new ContentValues();
        v.put("url", url);
        // The name is the text after the last slash: ".../done.pdf" gives "done.pdf".
        v.put("file_name", url.substring(url.lastIndexOf('/') + 1));
        v.put("dest", dir == null ? null : dir.getPath());
        v.put("mime_type", "application/pdf");
        // Always BODY.length; tests that need another total update the row afterwards.
        v.put("total_size", BODY.length);
        v.put("current_size", current);
        v.put("modified", 0L);
        v.put("state", state);
        v.put("content_uri", document == null ? null : Uri.fromFile(document).toString());
        // The new row id is the last segment of the URI the provider returns.
        return Long.parseLong(app().getContentResolver().insert(NSDownloadDBProvider.CONTENT_URI, v)
                .getLastPathSegment());
    }

    /** "id:state:current_size" of every row, in id order. */
    static List<String> rows() {
        List<String> out = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(NSDownloadDBProvider.CONTENT_URI,
                new String[] {"_id", "state", "current_size"}, null, null, "_id")) {
            while (c.moveToNext()) {
                // E.g. "3:258:16384".
                out.add(c.getLong(0) + ":" + c.getInt(1) + ":" + c.getLong(2));
            }
        }
        return out;
    }

    static Notification notification(long id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification((int) id);
    }

    static String text(Notification n) {
        // String.valueOf turns a missing text into the string "null"; the result is null only when
        // there is no notification.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The percentage the progress notification's own layout shows. */
    static String progressText(Notification n) {
        if (n == null || n.contentView == null) {
            return null;
        }
        // Inflates the RemoteViews into a throwaway parent to read the percentage as it would be
        // drawn.
        View v = n.contentView.apply(app(), new FrameLayout(app()));
        return ((TextView) v.findViewById(R.id.text_progress)).getText().toString();
    }

    /** Runs the main looper (UpdateHandler, receivers) until the condition holds, at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Same pacing as Waits.until: at most 500 passes of 20 ms.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // The failure message lists every row and each notification's text and progress, to show
        // the state the wait ended in.
        StringBuilder b = new StringBuilder("timed out; rows " + rows() + "; notifications");
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            b.append(" [").append(text(n)).append(" ").append(progressText(n)).append("]");
        }
        throw new AssertionError(b.toString());
    }

    private DownloadTestSupport() {
    }
}
