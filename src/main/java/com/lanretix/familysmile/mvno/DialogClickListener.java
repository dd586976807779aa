/*
 * Serves many dialogs, with the action number deciding both what a click does and which type
 * target is cast to. Action 0 sets result 99 on the privacy-policy client's activity and finishes
 * it. Action 1 finishes the app privacy-policy screen, 2 clears history and refreshes the list, 3
 * moves the task to the back, and 4 restores a stored homepage value. Any other action copies the
 * app version to the clipboard.
 */
package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import util.DeviceUtils;

final class DialogClickListener
    implements DialogInterface.OnClickListener {
  public final int action;
  /**
   * Must match the type that action expects, or the click throws ClassCastException.
   */
  final Object target;

  public DialogClickListener(Object target, int action) {
    this.action = action;
    this.target = target;
  }


  @Override
  public final void onClick(DialogInterface d, int w) {
    switch (action) {
      case 0:
        ((PrivacyPolicyWebViewClient) target).activity.setResult(99, new Intent());
        ((PrivacyPolicyWebViewClient) target).activity.finish();
        return;
      case 1:
        ((AppPrivacyPolicyActivity) target).finish();
        return;
      case 2:
        ((BookmarksActivity) target).historyAdapter.clearHistory();
        BookmarksActivity.refreshHistory((BookmarksActivity) target);
        return;
      case 3:
        ((ServiceActionTask) target).activity.moveTaskToBack(true);
        return;
      case 4:
        SetHomepagePreference.restoreStoredValue((SetHomepagePreference) target);
        return;
    }
    // The default case copies the app version to the clipboard and confirms it with a short toast.
    android.content.Context context = ((SettingsItemLongClickListener) target).activity.getApplicationContext();
    // The application context is cast to FamilySmile to read the version, so this branch relies on
    // the application class being FamilySmile.
    DeviceUtils.copyToClipboard(context, ((FamilySmile) (((SettingsItemLongClickListener) target).activity.getApplicationContext())).getAppVersion());
    Toast.makeText(((SettingsItemLongClickListener) target).activity.getApplicationContext(), ((SettingsItemLongClickListener) target).activity.getString(R.string.settings_msg_copy), Toast.LENGTH_SHORT).show();
  }
}
