/*
 * Tests DownloadsActivityV11's list against rows inserted straight into the provider, with
 * DownloadsServiceV11 restored from those rows while offline so nothing advances. open() hands the
 * activity a real service instance through the shadow bind mapping, then waits until the adapter
 * shows every row. Tests read rows through adapter.getView and drive the context menu by calling
 * onCreateContextMenu and onContextItemSelected directly. They confirm dialogs with the positive
 * button, then check provider rows and the service's item count.
 */
package com.lanretix.familysmile.mvno.downloads;

import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.BODY;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.app;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.insertRow;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.rows;
import static com.lanretix.familysmile.mvno.downloads.DownloadTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lanretix.familysmile.mvno.NSDownloadDBProvider;
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityV11Test {
    /**
     * Set by open(); the same instance the activity is bound to.
     */
    private ServiceController<DownloadsServiceV11> service;
    private DownloadsActivityV11 activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Licensed state is stored before reset() and before any row or service is created.
        TestState.licensed();
        DownloadTestSupport.reset();
    }

    /** Parks the pending rows (no network), binds the service and opens the list. */
    private void open(int rowCount) throws Exception {
        // Offline first, so the restore keeps pending rows parked instead of fetching the port-1
        // URLs.
        DownloadTestSupport.setNetwork(false);
        service = Robolectric.buildService(DownloadsServiceV11.class,
                new Intent(app(), DownloadsServiceV11.class).putExtra("action", "restore")).create().startCommand(0, 1);
        // bindService for this component then yields this instance's binder, so activity.service
        // is the service driven here.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), DownloadsServiceV11.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(DownloadsActivityV11.class).setup().get();
        // Waits for both the binding and the adapter, because rows load after the bind.
        waitFor(() -> activity.service != null && activity.adapter.getCount() == rowCount);
        // The list is the first child of the content view.
        list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a fresh row each call.
        return activity.adapter.getView(position, null, list);
    }

    private ContextMenuBuilder contextMenu(int position) {
        // Built by hand because there is no long press; with a null menuInfo the row is known only
        // from the view passed in.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, row(position), null);
        return menu;
    }

    private static void confirm() {
        // The most recently shown dialog; its positive button confirms.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void rowsShowStateAndFinishedFileOpensClearsAndDeletes() throws Exception {
        // A real file, so the finished row has something to open through the FileProvider.
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        Files.write(new File(dir, "done.pdf").toPath(), BODY);
        // Port 1 URLs; nothing is ever served from them.
        insertRow("http://127.0.0.1:1/done.pdf", dir, 512, BODY.length, null);
        insertRow("http://127.0.0.1:1/bad.pdf", dir, 528, 0, null);
        // A quarter of BODY, 16384 of 65536 bytes, which the row shows as 25%.
        long parked = insertRow("http://127.0.0.1:1/wait.pdf", dir, 258, BODY.length / 4, null);
        open(3);

        // newest first: parked, failed, done
        assertTrue(((TextView) row(0).findViewById(R.id.text_progress)).getText().toString().startsWith("Downloading 25%"));
        assertEquals("Blocked by the filter", ((TextView) row(1).findViewById(R.id.text_complete)).getText().toString());
        assertTrue(((TextView) row(2).findViewById(R.id.text_complete)).getText().toString().startsWith("Completed"));

        // Clicking the finished row starts ACTION_VIEW with a FileProvider URI under the download
        // root.
        list.performItemClick(row(2), 2, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.lanretix.familysmile.mvno.fileprovider/download/done.pdf", view.getData().toString());

        ContextMenuBuilder menu = contextMenu(1);
        assertTrue(menu.findItem(R.id.downloads_menu_failed_clear).isVisible());
        activity.onContextItemSelected(menu.findItem(R.id.downloads_menu_failed_clear));
        // Clearing the failed row takes the count from 3 to 2 and moves the finished row to
        // position 1.
        waitFor(() -> rows().size() == 2 && activity.adapter.getCount() == 2);

        menu = contextMenu(1);
        assertTrue(menu.findItem(R.id.downloads_menu_succeeded_delete).isVisible());
        activity.onContextItemSelected(menu.findItem(R.id.downloads_menu_succeeded_delete));
        // Delete waits for confirmation; only the parked row is left afterwards.
        confirm();
        waitFor(() -> rows().size() == 1);
        assertTrue(rows().get(0).startsWith(parked + ":"));
    }

    @Test
    public void bigAndUnknownSizesShowOnARecycledRow() throws Exception {
        // 3 << 30 is 3 GiB, beyond int range; with the 4 GiB total set below, the row shows 75%.
        long big = insertRow("http://127.0.0.1:1/big.iso", null, 258, 3L << 30, null);
        long live = insertRow("http://127.0.0.1:1/live.pdf", null, 258, 100, null);
        // Totals are changed after insertion because insertRow always stores BODY.length; a total
        // of 0 means the size is unknown.
        for (long[] size : new long[][] {{big, 4L << 30}, {live, 0}}) {
            ContentValues v = new ContentValues();
            v.put("total_size", size[1]);
            app().getContentResolver().update(NSDownloadDBProvider.CONTENT_URI, v, "_id=" + size[0], null);
        }
        open(2);
        // Newest first, so position 1 is the big row and position 0 is live.
        View recycled = row(1);
        TextView progress = (TextView) recycled.findViewById(R.id.text_progress);
        assertTrue(progress.getText().toString().startsWith("Downloading 75%"));
        // Reusing the big row's view for live must replace the 75% text, not keep it.
        activity.adapter.getView(0, recycled, list);
        assertEquals("Downloading", progress.getText().toString());
    }

    @Test
    public void cancelOneThenCancelAllStopsParkedDownloads() throws Exception {
        for (String name : new String[] {"a.pdf", "b.pdf", "c.pdf"}) {
            insertRow("http://127.0.0.1:1/" + name, null, 258, 0, null);
        }
        open(3);
        // The service tracks all three parked rows.
        assertEquals(3, service.get().getItemCount());

        ContextMenuBuilder menu = contextMenu(0);
        assertTrue(menu.findItem(R.id.downloads_menu_downloading_cancel).isVisible());
        activity.onContextItemSelected(menu.findItem(R.id.downloads_menu_downloading_cancel));
        waitFor(() -> rows().size() == 2);
        assertEquals(2, service.get().getItemCount());

        // Cancel all sits in the options menu; its message counts the two rows left.
        shadowOf(activity).clickMenuItem(R.id.downloads_menu_cancel_all);
        assertEquals("Cancel all downloads (2)?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // Both the provider and the service must end up empty.
        waitFor(() -> rows().isEmpty() && service.get().getItemCount() == 0);
    }
}
