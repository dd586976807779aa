/*
 * Checks each outgoing call and cancels those that the call rules block. It returns early unless
 * the action is a new outgoing call, the key is present and the "tel_filtering" preference is on.
 * Pass-through numbers set the bypass flag, allowed numbers pass untouched, and any other number
 * goes to CallRestriction.shouldBlock along with whether a time block is active.
 */
package com.lanretix.familysmile.mvno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;
import android.widget.Toast;

import com.lanretix.familysmile.mvno.timewatch.TimeFormatter;
import schedule.TimeBlockRange;
import util.DeviceUtils;

/**
 * 新規発信発生通知Receiver
 */
public class NewOutgoingCallReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
			return;
		}

		if (SettingsStore.requireInstance().isKeyMissing()) {
			return;
		}

		SharedPreferences prefs = DeviceUtils.getDefaultPreferences(context);		

		// 設定値で判定
		boolean checked = prefs.getBoolean("tel_filtering", false);
		if (!checked) {
			return;
		}

		String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		// The dialed number is recorded before the lists are checked, so allowed and pass-through
		// calls are recorded as well.
		CallRestriction.setOutgoingNumber(number);
		FamilySmile app = (FamilySmile)context.getApplicationContext();
		Pair<Boolean, TimeBlockRange> timePair =
			app.getAppBlockPeriod();		
		if (NumberLists.passThroughNumbers.contains(number)) {
			CallRestriction.setBypassed(true);
		} else if (NumberLists.allowedNumbers.contains(number)) {
			// 許可番号はブロックしない
		} else if (CallRestriction.shouldBlock(context, number, timePair.first)) {
			String message;
			// The time-range message is used only inside a block period whose start and end hours
			// differ; for start 21 and end 7 it shows both hours, and equal hours fall back to the
			// generic message.
			if (timePair.first &&
				timePair.second.startHour != timePair.second.endHour) {
				message = context.getString(
						R.string.tel_in_time_block_message,
						TimeFormatter.formatHour(context, timePair.second.startHour),
						0,
						TimeFormatter.formatHour(context, timePair.second.endHour),
						0);
			} else {
				message = context.getString(R.string.outgoing_call_block_message);				
			}

			// Toast表示
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();

			// Null result data cancels the dial for this ordered broadcast.
			setResultData(null);
		}
	}
}
