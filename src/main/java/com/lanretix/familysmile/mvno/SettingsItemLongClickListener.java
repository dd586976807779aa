/*
 * Long-press handler for the settings list. For the version and serial_no rows it shows a dialog
 * listing the pref_copy items. Any other row, or an item that is not a Preference, returns false,
 * so the long press is not consumed.
 */
package com.lanretix.familysmile.mvno;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

final class SettingsItemLongClickListener implements AdapterView.OnItemLongClickListener {
	
	final SettingsActivity activity;
	final ListView listView;
	
	SettingsItemLongClickListener(SettingsActivity activity, ListView listView) {
		this.activity = activity;
		this.listView = listView;
	}
	
	@Override
	public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
		DialogInterface.OnClickListener listener;
		Object item = listView.getAdapter().getItem(position);
		// Items that are not a Preference cannot be matched by key, so they are passed through.
		if (!(item instanceof Preference)) return false;
		String key = ((Preference) item).getKey();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if ("version".equals(key)) {
			builder.setTitle(R.string.version);
			listener = new DialogClickListener(this, 5);
		} else if ("serial_no".equals(key)) {
			builder.setTitle(R.string.pref_serial_key);
			listener = new PositiveClickListener(this, 3);
		} else return false;
		
		builder.setItems(R.array.pref_copy, listener);
		// The dialog is stored on the activity, replacing any earlier reference.
		activity.dialog = builder.create();
		activity.dialog.show();
		return true;
	}
}
