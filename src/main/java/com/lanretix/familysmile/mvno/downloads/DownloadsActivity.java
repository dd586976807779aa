/*
 * Shows the download list and lets the user open, cancel, clear or delete entries from a context
 * menu, or cancel all from the options menu. onCreate cancels notifications for completed
 * downloads, builds the list with an empty view and binds DownloadsService through a
 * ServiceConnectionListener, which fills the inherited service field. Menu actions dismiss the
 * item's notification and forward to the service. Delete and cancel-all go through confirmation
 * dialogs whose listeners do the actual work. Touches reset the idle timer, and leaving the screen
 * asks the application to show its prompt.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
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
import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.IdleManager;

import util.DeviceUtils;

import java.util.Iterator;
import java.util.List;

public class DownloadsActivity extends DownloadsBaseActivity {
	/**
	 * The same listener object is used for both bind and unbind, so it is created once in the
	 * constructor.
	 */
	private ServiceConnection connection;
	/**
	 * Holds the bindService result and decides whether onDestroy unbinds.
	 */
	private boolean bound;

	public DownloadsActivity() {
		this.connection = new ServiceConnectionListener(this);
	}

	/**
	 * Opens the file with its stored MIME type through any app that handles VIEW; if none exists,
	 * a toast is shown instead of letting the exception escape.
	 */
	final void openDownloadedFile(DownloadItem item) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(item.getFile()), item.mimeType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, this.getString(R.string.downloads_err_no_app), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Refresh.
	 */
	final void refresh() {
		// Reload first so the list redraws with the new data.
		this.adapter.reload();
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info gives the list position of the long-pressed row; a null item makes the
		// method return false.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		DownloadItem downloadItem = (DownloadItem) this.adapter.getItem(info.position);
		if (downloadItem != null) {
			DownloadNotifier notifier = DownloadNotifier.getInstance(getApplicationContext());
			switch (item.getItemId()) {
			case R.id.downloads_menu_downloading_cancel:
				notifier.cancelDownloadNotification(downloadItem);
				((DownloadsService) this.service).cancelItem(downloadItem);
				return true;
			case R.id.downloads_menu_failed_clear:
				notifier.cancelDownloadNotification(downloadItem);
				((DownloadsService) this.service).removeItem(downloadItem);
				return true;
			case R.id.downloads_menu_succeeded_delete:
				int iconId = android.R.drawable.ic_dialog_alert;
				// KitKat and later take the alert icon from the theme; older platforms keep the
				// fixed drawable.
				if (DeviceUtils.isAtLeastKitKat()) {
					TypedValue typedValue = new TypedValue();
					getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
					iconId = typedValue.resourceId;
				}
				// Nothing is deleted here; DeleteClickListener acts only when OK is pressed.
				new AlertDialog.Builder(this).setIcon(iconId).setTitle(R.string.downloads_cfm_title_delete).setMessage(downloadItem.fileName)
						.setPositiveButton(android.R.string.ok, new DeleteClickListener(this, notifier, downloadItem))
						.setNegativeButton(android.R.string.cancel, null).show();
				return true;
			case R.id.downloads_menu_succeeded_open:
				notifier.cancelDownloadNotification(downloadItem);
				openDownloadedFile(downloadItem);
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Completed downloads are now visible in this list, so their notifications are cancelled.
		List downloads = DownloadDao.getInstance(getApplicationContext()).getCompletedIds();
		DownloadNotifier notifier = DownloadNotifier.getInstance(getApplicationContext());
		Iterator iterator = downloads.iterator();

		while (iterator.hasNext()) {
			Integer i = (Integer) iterator.next();
			notifier.cancelNotification(i.intValue());
		}
		this.adapter = new DownloadsAdapter(this);
		ListView listView = new ListView(this);
		setContentView(listView);
		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(new ItemClickListener(this));
		listView.setOnCreateContextMenuListener(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The view is inflated without a parent and added to the ListView's parent, the content
		// frame, so setEmptyView can show it when the adapter is empty.
		TextView textView = (TextView) inflater.inflate(R.layout.empty, (ViewGroup) null);
		textView.setText(R.string.downloads_empty);
		((ViewGroup) listView.getParent()).addView(textView);
		listView.setEmptyView(textView);
		// If binding fails, this.service can stay null; onPrepareOptionsMenu checks it for null and
		// onDestroy unbinds only a successful bind.
		if (!(this.bound = bindService(new Intent(this, DownloadsService.class), this.connection, BIND_AUTO_CREATE))) {
			Log.w("NS_FamilySmile", "Unable to bindService.");
		}

		FamilySmile.applyOrientation(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only one menu group is made visible. It is the downloading group if the service reports
		// the item as downloading, the succeeded group for state 512, and the failed group
		// otherwise. For example, state 259 is 0x103, which has bit 0x100 set, so it gets the
		// downloading group.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		DownloadItem downloadItem = (DownloadItem) this.adapter.getItem(info.position);
		if (downloadItem != null) {
			getMenuInflater().inflate(R.menu.downloads_context, menu);
			menu.setHeaderTitle(downloadItem.fileName);
			int groupId;
			if (this.service.isDownloading(downloadItem)) {
				groupId = R.id.downloads_menugroup_downloading;
			} else if (512 == downloadItem.state) {
				groupId = R.id.downloads_menugroup_succeeded;
			} else {
				menu.setGroupVisible(R.id.downloads_menugroup_failed, true);
				return;
			}
			menu.setGroupVisible(groupId, true);
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.downloads, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbind whenever the bind succeeded, even before it connects or after a disconnect.
		if (this.bound) {
			unbindService(this.connection);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.downloads_menu_cancel_all) {
			// The count covers running tasks plus items waiting for network. With zero, no dialog
			// is shown, but the item is still reported as handled.
			int activeCount = ((DownloadsService) this.service).activeCount();
			if (activeCount > 0) {
				int iconId = android.R.drawable.ic_dialog_alert;
				if (DeviceUtils.isAtLeastKitKat()) {
					TypedValue typedValue = new TypedValue();
					getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
					iconId = typedValue.resourceId;
				}
				// The active count is passed as the format argument of the confirmation message.
				new AlertDialog.Builder(this).setIcon(iconId).setTitle(R.string.downloads_cfm_title_cancel_all)
						.setMessage(getString(R.string.downloads_cfm_cancel_all, new Object[] { activeCount }))
						.setPositiveButton(android.R.string.ok, new CancelAllClickListener(this))
						.setNegativeButton(android.R.string.cancel, null).show();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checked each time the menu is prepared; the item stays disabled until the service
		// connects and has at least one active or pending download.
		menu.findItem(R.id.downloads_menu_cancel_all).setEnabled(this.service != null && ((DownloadsService) this.service).activeCount() > 0);
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the list when the screen comes back from being stopped, since downloads may have
		// changed meanwhile.
		refresh();
	}

	@Override
	public void onUserInteraction() {
		try {
			// Any IllegalStateException from the idle manager is swallowed so a touch never ends
			// the screen.
			IdleManager.getInstance().resetIdle();
		} catch (IllegalStateException ignore) { }
	}

	@Override
	protected void onUserLeaveHint() {
		try {
			((FamilySmile) getApplication()).showPrompt(true);
		} catch (IllegalStateException ignore) { }
	}
}
