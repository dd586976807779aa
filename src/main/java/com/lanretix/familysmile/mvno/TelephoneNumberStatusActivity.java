/*
 * Shows a dialog in which one number's call rule is picked: 2 always allow, 1 block in time
 * period, 0 always block. The number's name, current status and list position come from the
 * "tel_info" bundle of the starting intent. The current choice is marked by selected state where
 * selectors are supported and by row colors otherwise, and each row's click listener is given its
 * own status value.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import util.DeviceUtils;

public class TelephoneNumberStatusActivity extends Activity {
	/**
	 * Holds 0, 1 or 2 as read from "tel_status"; it stays 0 when no intent is present.
	 */
	int status; // tel_status
	int position;

	/**
	 * Colors one row, attaches a touch listener given the row's base colors, then binds the click
	 * for the given status.
	 */
	private void setupRow(
			int tableRowId, int textId, int status, int backColor, int textColor) {
		TableRow row = (TableRow) findViewById(tableRowId);
		TextView text = (TextView) findViewById(textId);
		row.setBackgroundColor(backColor);
		text.setTextColor(textColor);
		row.setOnTouchListener(new RowTouchListener(this, row, text, backColor, textColor));
		bindClick(row, status);
	}
	
	private void bindClick(View view, int status) {
		view.setOnClickListener(new RuleClickListener(this, status));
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
		intent.putExtra("tel_info", b);
		// The bundle goes under "tel_info", the key the list activity reads, with the leave flag
		// set so that the caller also closes.
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tel_set_dialog);

		// 画面外タッチでは終了しない
		if (DeviceUtils.isAtLeastKitKat()) {
			super.setFinishOnTouchOutside(false);
		}
		
		Intent oIntent = this.getIntent();
		if (oIntent != null) {
			// Assumes the intent carries a "tel_info" bundle whenever an intent exists.
			Bundle oBundle = oIntent.getBundleExtra("tel_info");
			this.setTitle(oBundle.getString("tel_name"));
			this.status = oBundle.getInt("tel_status");
			this.position = oBundle.getInt("tel_position");
		}
		
		// 画面挙動
		int rBg = 0xff666666;
		int rTc = Color.WHITE;
		int iBg = 0xff666666;
		int iTc = Color.WHITE;
		int bBg = 0xff666666;
		int bTc = Color.WHITE;
		
		if (DeviceUtils.isSelectorSupported()) {
			// 選択状態で現在の設定を表示
			
			View aa = findViewById(R.id.rule_always_allow);
			View it = findViewById(R.id.rule_in_time_block);
			View ab = findViewById(R.id.rule_always_block);
			// Any status other than 2 or 1 marks the always-block row.
			if (2 == this.status) {
				aa.setSelected(true);
			} else if (1 == this.status) {
				it.setSelected(true);
			} else {
				ab.setSelected(true);
			}
			bindClick(aa, 2);
			bindClick(it, 1);
			bindClick(ab, 0);
			
		} else {
			// 背景色と文字色で現在の設定を表示
			
			if (2 == this.status) {
				rBg = 0xff666666;
				rTc = Color.WHITE;
				iBg = 0xffffffff;
				iTc = Color.BLACK;
				bBg = 0xffffffff;
				bTc = Color.BLACK;
			} else if (1 == this.status) {
				rBg = 0xffffffff;
				rTc = Color.BLACK;
				iBg = 0xff666666;
				iTc = Color.WHITE;
				bBg = 0xffffffff;
				bTc = Color.BLACK;
			} else {
				rBg = 0xffffffff;
				rTc = Color.BLACK;
				iBg = 0xffffffff;
				iTc = Color.BLACK;
				bBg = 0xff666666;
				bTc = Color.WHITE;
			}
			
			setupRow(R.id.rule_always_allow, R.id.text_always_allow, 2, rBg, rTc);
			setupRow(R.id.rule_in_time_block, R.id.text_in_time, 1, iBg, iTc);
			setupRow(R.id.rule_always_block, R.id.text_always_block, 0, bBg, bTc);
		}
		
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new CancelClickListener(this));
	}
}
