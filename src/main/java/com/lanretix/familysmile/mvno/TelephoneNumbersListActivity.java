/*
 * Lists contacts with a call rule status for each, with buttons that set every status at once and
 * a save button. onCreate shows a progress dialog and starts ContactLoadTask; run() then sets up
 * the buttons, adapter and list and dismisses the dialog. The adapter is null until run() has
 * executed, so clicks, results and the back key depend on it having run first. Results from the
 * status dialog update one row, and leaving through home passes a flag up to the caller.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

public class TelephoneNumbersListActivity extends Activity implements View.OnClickListener, Runnable {

	private ListView listView;
	private Button allowAllButton;
	private Button timeBlockAllButton;
	private Button blockAllButton;
	private Button saveButton;
	ProgressDialog loadingDialog;
	
	final void initButtons() {
		allowAllButton =
			(Button) findViewById(R.id.tel_list_all_always_allow);
		allowAllButton.setOnClickListener(this);

		timeBlockAllButton =
			(Button) findViewById(R.id.tel_list_all_in_time_block);
		timeBlockAllButton.setOnClickListener(this);

		blockAllButton =
			(Button) findViewById(R.id.tel_list_all_always_block);
		blockAllButton.setOnClickListener(this);		

		saveButton =
			(Button) findViewById(R.id.tel_list_button_save);
		saveButton.setOnClickListener(this);
	}

	final void initListView() {
		listView  = (ListView) TelephoneNumbersListActivity.this.findViewById(
				R.id.tel_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener(this, 2));
	}

	ContactAdapter adapter;
	
	@Override
	public void run() {
		initButtons();
		// The adapter must exist before initListView, which hands it to the ListView.
		adapter = new ContactAdapter(this);
		initListView();
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// Only results for request code 12345 with RESULT_OK are handled.
		if (12345 != requestCode) {
			return;
		} else if (RESULT_OK != resultCode) {
			return;
		}
		Bundle bundle = resultIntent.getBundleExtra("tel_info");
		boolean onUserLeaveHint =
			bundle.getBoolean("is_on_user_leave_hint", false);
		// The user left through home while the dialog was open, so this activity passes the flag
		// on under "tel_list" and closes too.
		if (onUserLeaveHint) {
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putBoolean("is_on_user_leave_hint", true);
			intent.putExtra("tel_list", b);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		int status = bundle.getInt("tel_status");
		int pos = bundle.getInt("tel_position");
		// An unchanged status returns before setChanged, so picking the same rule does not trigger
		// the back key's save prompt.
		if (adapter.getStatus(pos) == status) {
			return;
		}
		adapter.setStatus(pos, status);
		adapter.notifyDataSetChanged();
		adapter.setChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tel_list_all_always_block:
			// The values match the dialog's: 0 always block, 1 in time block, 2 always allow.
			adapter.setAllStatus(0);
			adapter.notifyDataSetChanged();
			break;
		case R.id.tel_list_all_in_time_block:
			adapter.setAllStatus(1);
			adapter.notifyDataSetChanged();
			break;
		case R.id.tel_list_all_always_allow:
			adapter.setAllStatus(2);
			adapter.notifyDataSetChanged();
			break;
		case R.id.tel_list_button_save:
			// The adapter is saved before the toast and finish, so settings persist even though
			// the screen then closes.
			adapter.save();
			Toast.makeText(TelephoneNumbersListActivity.this,
					getString(R.string.tel_list_save_complete),
					Toast.LENGTH_SHORT).show();
			TelephoneNumbersListActivity.this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_tel);
		loadingDialog = ProgressDialog.show(
				this,
				getString(R.string.app_name),
				getString(R.string.tel_list_address_book_loading_message),
				false,
				false);
		new ContactLoadTask(this).execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// With unsaved changes, super is not called, so the activity stays open while the dialog
		// lets the user save or cancel.
		if (adapter.isChanged()) {
			/* 変更ありの時はダイアログ表示 */
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(getString(R.string.app_name));
			dlg.setMessage(getString(R.string.tel_list_save_dialog_message));
			dlg.setPositiveButton(getString(R.string.ok),
					new SaveConfirmListener(this));
			dlg.setNeutralButton(getString(R.string.cancel), null);
			dlg.setCancelable(true);
			dlg.create().show();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onUserInteraction() {
		try {
			IdleManager.getInstance().resetIdle();
		} catch (IllegalStateException e) {
			Log.e("NS_FamilySmile", "unexpected error.", e);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		try {
			((FamilySmile)getApplication()).showPrompt(true);
		} catch (IllegalStateException e) {}
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putBoolean("is_on_user_leave_hint", true);
		intent.putExtra("tel_list", b);
		setResult(RESULT_OK, intent);
		finish();
	}

}
