/*
 * Dialog button handler for MainActivity: mode 0 finishes the activity, and any other mode starts
 * the activity's pending download.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
	
	final MainActivity activity;
	public final int mode;
	
	public ExitDialogListener(MainActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (mode) {
			default:
				// pendingDownload is read when the button is clicked, not when the listener is
				// built.
				MainActivity.startPendingDownload(activity, activity.pendingDownload);
				break;

			case 0:
				activity.finish();
				break;

		}
	}
}
