/*
 * Checks the older DownloadsService and DownloadsActivity against the local HTTP server and the
 * row store from DownloadTestSupport. The first test starts a download and lets the server stall
 * it at a fixed point. It checks the progress notification there, then releases the server and
 * compares the file with BODY. The second test seeds two rows and restores them with the network
 * off, so neither is fetched. It binds a new activity to that running service, clears one row from
 * its long-press menu and cancels the other through the options menu.
 */
package com.lanretix.familysmile.mvno.downloads;

import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.BODY;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.app;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.insertRow;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.notification;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.progressText;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.rows;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.text;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.TestState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** The older pair, reached by explicit intent only, runs on the V11 worker classes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsOldPairTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestState.licensed();
        DownloadTestSupport.reset();
    }

    @Test
    public void oldServiceDownloadsByExplicitIntent() throws Exception {
        DownloadTestSupport.LocalHttp http = new DownloadTestSupport.LocalHttp();
        // The gate holds the server partway through the body, so the 68% notification can be seen
        // before the download ends.
        http.gate = new CountDownLatch(1);
        try {
            File doc = tmp.newFile("old.pdf");
            Robolectric.buildService(DownloadsService.class, DownloadTestSupport.startIntent(
                    DownloadsService.class, http.url("/old.pdf"), doc)).create().startCommand(0, 1);
            waitFor(() -> rows().size() == 1 && "68%".equals(progressText(notification(rowId()))));
            long id = rowId();
            http.gate.countDown();
            waitFor(() -> "Download complete".equals(text(notification(id))));
            assertArrayEquals(BODY, Files.readAllBytes(doc.toPath()));
        } finally {
            http.gate.countDown();
            http.server.stop(0);
        }
    }

    private static long rowId() {
        // rows() entries read as id:status:bytes; this takes the id of the first entry and throws
        // if there is none.
        return Long.parseLong(rows().get(0).split(":")[0]);
    }

    @Test
    public void oldListClearsFailedRowAndCancelsAll() throws Exception {
        insertRow("http://127.0.0.1:1/wait.pdf", null, 258, 0, null);
        insertRow("http://127.0.0.1:1/bad.pdf", null, 528, 0, null);
        // With the network off the restored rows are not fetched, so both stay in the list for the
        // menus below.
        DownloadTestSupport.setNetwork(false);
        ServiceController<DownloadsService> service = Robolectric.buildService(DownloadsService.class,
                new Intent(app(), DownloadsService.class).putExtra("action", "restore")).create().startCommand(0, 1);
        // Without this mapping Robolectric would not connect the activity's bindService call to
        // the running service's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), DownloadsService.class), service.get().onBind(null));
        DownloadsActivity activity = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        waitFor(() -> activity.service != null && activity.adapter.getCount() == 2);
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        // a long press on the failed row opens its menu; "Clear" removes it
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(list.getChildAt(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The long-pressed row's menu holds only the clear entry.
        assertEquals(1, menu.getListView().getAdapter().getCount());
        MenuItem clear = (MenuItem) menu.getListView().getAdapter().getItem(0);
        assertEquals(R.id.downloads_menu_failed_clear, clear.getItemId());
        menu.getListView().performItemClick(null, 0, 0);
        waitFor(() -> rows().size() == 1 && activity.adapter.getCount() == 1);

        shadowOf(activity).clickMenuItem(R.id.downloads_menu_cancel_all);
        // The count in the message is the one row left after the clear.
        assertEquals("Cancel all downloads (1)?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the stored rows and the service's active count must reach zero.
        waitFor(() -> rows().isEmpty() && service.get().activeCount() == 0);
    }
}
