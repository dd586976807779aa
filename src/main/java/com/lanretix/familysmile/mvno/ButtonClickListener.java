/*
 * Closes the owning screen: action 0 finishes an AddBookmarkActivity, and any other action
 * finishes an OperationBlockActivity and then calls its killBlockedApp.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.view.View;

/**
 * Click listener that closes the owning activity
 */

final class ButtonClickListener implements View.OnClickListener {

  /**
   * Fixes the activity type the click casts to; a mismatch throws ClassCastException on click.
   */
  public final int action;
  final Activity activity;

  public ButtonClickListener(Activity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (this.action) {
      case 0:
        ((AddBookmarkActivity) activity).finish();
        break;

      default:
        ((OperationBlockActivity) activity).finish();
        ((OperationBlockActivity) activity).killBlockedApp();
        break;
    }
  }
}
