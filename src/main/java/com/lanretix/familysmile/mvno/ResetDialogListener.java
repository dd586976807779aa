/*
 * Dialog button handler for a ServiceActionTask. Mode 0 opens the home URL and closes restricted
 * tabs, and any other mode runs the task again.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;

final class ResetDialogListener implements DialogInterface.OnClickListener {
	
	final ServiceActionTask task;
	public final int mode;
	
	public ResetDialogListener(ServiceActionTask task, int mode) {
		this.mode = mode;
		this.task = task;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (mode) {
			default:
				// An AsyncTask runs only once, so a retry builds a new task from the same
				// activity, termId and payload, with the payload cast to String.
				new ServiceActionTask(task.activity, task.termId, (String) task.payload).execute(new Void[0]);
				break;

			case 0:
				task.activity.openHomeUrl(null, true);
				task.activity.closeRestrictedTabs();
				break;

		}
	}
}
