/*
 * Lists downloads through DownloadsAdapter and lets the user open, cancel, clear or delete them
 * from context and options menus. The work is delegated to DownloadsServiceV11, reached through a
 * binding. onCreate prunes database entries whose files are gone, builds the list and then binds,
 * and ServiceConnectionListener fills the inherited service field once the connection is made.
 * Actions that change an item cancel its notification through DownloadNotifier before calling the
 * service. The way the context menu finds its row depends on the platform version.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretix.familysmile.mvno.FamilySmile;
import com.lanretix.familysmile.mvno.IdleManager;
import com.lanretix.familysmile.mvno.R;
import util.DeviceUtils;

import java.util.Iterator;
import java.util.List;

public class DownloadsActivityV11 extends DownloadsBaseActivity
{

    public DownloadsActivityV11()
    {
        serviceConnection = new ServiceConnectionListener(this);
    }

    final void openDownloadedFile(DownloadItem downloaditem)
    {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (DeviceUtils.isAtLeastNougat())
        {
            uri = FileProvider.getUriForFile(this, "com.lanretix.familysmile.mvno.fileprovider", downloaditem.getFile());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else
        {
            uri = Uri.fromFile(downloaditem.getFile());
        }
        intent.setDataAndType(uri, downloaditem.mimeType);
        // If no installed app can view the MIME type, a toast is shown instead of letting the
        // exception escape.
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException activitynotfoundexception)
        {
            Toast.makeText(this, getString(R.string.downloads_err_no_app), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem menuitem)
    {
        int position;
        // On Nougat and later the position is the one onCreateContextMenu stored in
        // contextMenuPosition, so that method must run first for the same menu; older versions
        // read it from the adapter menu info.
        if (DeviceUtils.isAtLeastNougat())
        {
            position = contextMenuPosition;
        } else
        {
            position = ((AdapterView.AdapterContextMenuInfo)menuitem.getMenuInfo()).position;
        }
        DownloadItem downloaditem = (DownloadItem)adapter.getItem(position);
        if (downloaditem == null)
        {
            return false;
        }
        DownloadNotifier downloadnotifier = DownloadNotifier.getInstance(getApplicationContext());
        switch (menuitem.getItemId())
        {
        case R.id.downloads_menu_downloading_cancel:
            downloadnotifier.cancelDownloadNotification(downloaditem);
            service.cancelDownload(downloaditem);
            return true;

        case R.id.downloads_menu_failed_clear:
            downloadnotifier.cancelDownloadNotification(downloaditem);
            service.deleteItem(downloaditem);
            return true;

        // Deleting a finished file is confirmed first; the notification cancel and the service
        // call happen only in DeleteClickListener when OK is pressed.
        case R.id.downloads_menu_succeeded_delete:
            TypedValue typedvalue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedvalue, true);
            (new AlertDialog.Builder(this)).setIcon(typedvalue.resourceId).setTitle(R.string.downloads_cfm_title_delete).setMessage(downloaditem.fileName).setPositiveButton(android.R.string.ok, new DeleteClickListener(this, downloadnotifier, downloaditem)).setNegativeButton(android.R.string.cancel, null).show();
            return true;

        case R.id.downloads_menu_succeeded_open:
            downloadnotifier.cancelDownloadNotification(downloaditem);
            openDownloadedFile(downloaditem);
            return true;

        default:
            return super.onContextItemSelected(menuitem);
        }
    }

    @Override
    public final void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Entries whose files no longer exist are removed from the database, and the notification
        // of each returned Integer id is cancelled.
        List list = DownloadDao.getInstance(getApplicationContext()).removeMissingFiles();
        DownloadNotifier downloadnotifier = DownloadNotifier.getInstance(getApplicationContext());
        for (Iterator iterator = list.iterator(); iterator.hasNext(); downloadnotifier.cancelNotification(((Integer)iterator.next()).intValue())) { }
        adapter = new DownloadsAdapter(this);
        ListView listview = new ListView(this);
        setContentView(listview);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new ItemClickListener(this));
        // Below Nougat the list registers itself for context menus; from Nougat on,
        // onCreateContextMenu reads the row position from the clicked view's tag, which must hold
        // an Integer.
        if (!DeviceUtils.isAtLeastNougat())
        {
            listview.setOnCreateContextMenuListener(this);
        }
        // setContentView places the ListView in the content frame, so its parent exists and the
        // empty view is added beside it; setEmptyView only switches visibility, so the view must
        // already be in the layout.
        TextView emptyview = (TextView)LayoutInflater.from(this).inflate(R.layout.empty, null);
        emptyview.setText(R.string.downloads_empty);
        ((ViewGroup)listview.getParent()).addView(emptyview);
        listview.setEmptyView(emptyview);
        Intent intent = new Intent(this, DownloadsServiceV11.class);
        // bound records whether the bind succeeded, so onDestroy unbinds only in that case; the
        // service field stays unset until onServiceConnected runs.
        if (!(bound = bindService(intent, serviceConnection, BIND_AUTO_CREATE)))
        {
            Log.w("NS_FamilySmile", "Unable to bindService.");
        }
        FamilySmile.applyOrientation(this);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        DownloadItem downloaditem;
        if (DeviceUtils.isAtLeastNougat())
        {
            contextMenuPosition = ((Integer)view.getTag()).intValue();
            downloaditem = (DownloadItem)adapter.getItem(contextMenuPosition);
        } else
        {
            AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo)contextmenuinfo;
            downloaditem = (DownloadItem)adapter.getItem(menuinfo.position);
        }
        if (downloaditem != null)
        {
            getMenuInflater().inflate(R.menu.downloads_context, contextmenu);
            contextmenu.setHeaderTitle(downloaditem.fileName);
            // Exactly one group is shown: downloading when the service still tracks the item or
            // its state has bit 0x100, succeeded only when the state equals 0x200 exactly, and
            // failed for anything else, such as 0x201.
            if (service.isDownloading(downloaditem))
            {
                contextmenu.setGroupVisible(R.id.downloads_menugroup_downloading, true);
                return;
            }
            if (0x200 == downloaditem.state)
            {
                contextmenu.setGroupVisible(R.id.downloads_menugroup_succeeded, true);
                return;
            } else
            {
                contextmenu.setGroupVisible(R.id.downloads_menugroup_failed, true);
                return;
            }
        } else
        {
            return;
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.downloads, menu);
        return true;
    }

    @Override
    protected final void onDestroy()
    {
        super.onDestroy();
        // Unbinds whenever the bind succeeded, even before it connects or after a disconnect.
        if (bound)
        {
            unbindService(serviceConnection);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuitem)
    {
        if (menuitem.getItemId() == R.id.downloads_menu_cancel_all)
        {
            // The confirmation appears only when the service holds at least one active or pending
            // item, with that count in its message; with zero items the selection is still
            // reported as handled.
            int count = service.getItemCount();
            if (count > 0)
            {
                TypedValue typedvalue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedvalue, true);
                (new AlertDialog.Builder(this)).setIcon(typedvalue.resourceId).setTitle(R.string.downloads_cfm_title_cancel_all).setMessage(getString(R.string.downloads_cfm_cancel_all, new Object[] {
                    Integer.valueOf(count)
                })).setPositiveButton(android.R.string.ok, new CancelAllClickListener(this)).setNegativeButton(android.R.string.cancel, null).show();
            }
            return true;
        } else
        {
            return super.onOptionsItemSelected(menuitem);
        }
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.downloads_menu_cancel_all);
        boolean enabled;
        // Cancel all stays disabled while the service is not connected (null) or has nothing to
        // cancel.
        if (service != null && service.getItemCount() > 0)
        {
            enabled = true;
        } else
        {
            enabled = false;
        }
        menuitem.setEnabled(enabled);
        return true;
    }

    @Override
    protected final void onRestart()
    {
        super.onRestart();
    }

    @Override
    public final void onUserInteraction()
    {
        try
        {
            // Each touch restarts the idle timer, and an IllegalStateException from the idle
            // manager is ignored.
            IdleManager.getInstance().resetIdle();
            return;
        }
        catch (IllegalStateException illegalstateexception)
        {
            return;
        }
    }

    @Override
    protected final void onUserLeaveHint()
    {
        // Runs when the user leaves the screen, for example with Home, and asks the application
        // object to show its prompt; an IllegalStateException is ignored.
        try
        {
            ((FamilySmile)getApplication()).showPrompt(true);
            return;
        }
        catch (IllegalStateException illegalstateexception)
        {
            return;
        }
    }

    /**
     * Written in onCreateContextMenu and read back in onContextItemSelected, on Nougat and later
     * only.
     */
    private int contextMenuPosition;
    private ServiceConnection serviceConnection;
    private boolean bound;
}
