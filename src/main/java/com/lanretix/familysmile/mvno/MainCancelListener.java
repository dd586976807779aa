package com.lanretix.familysmile.mvno;

import android.content.DialogInterface;

final class MainCancelListener
    implements DialogInterface.OnCancelListener {

  final MainActivity activity;

  MainCancelListener(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  /**
   * Cancelling the dialog, for example with the back key, defers to MainActivity.clearNetworkErrorDialog.
   */
  public final void onCancel(DialogInterface dialog) {
    MainActivity.clearNetworkErrorDialog(this.activity);
  }
}
