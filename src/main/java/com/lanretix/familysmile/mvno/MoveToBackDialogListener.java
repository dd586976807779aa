/*
 * Dialog button handler whose target type depends on mode. Mode 1 expects a MainActivity and
 * clears its auth-failed dialog. Mode 0 does nothing. Any other mode expects a ServiceActionTask
 * and sends its activity's task to the back.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;

final class MoveToBackDialogListener implements DialogInterface.OnClickListener {
	
	final Object target;
	public final int mode;
	
	public MoveToBackDialogListener(Object target, int mode) {
		this.mode = mode;
		this.target = target;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (mode) {
			default:
				ServiceActionTask task = (ServiceActionTask) target;
				// Passing true moves the task back even if this activity is not the task's root.
				task.activity.moveTaskToBack(true);
				break;

			case 0:
				break;

			case 1:
				MainActivity activity = (MainActivity) target;
				MainActivity.clearAuthFailedDialog(activity);
				break;

		}
	}
}
