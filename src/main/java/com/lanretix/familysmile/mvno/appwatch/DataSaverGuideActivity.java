/*
 * Shows a dialog about background data restriction, with its text and OK label chosen by whether
 * DeviceUtils reports the restriction. Below Android S it registers a HomeKeyReceiver for
 * ACTION_CLOSE_SYSTEM_DIALOGS while the dialog exists. OK gets a GuideButtonListener. When an
 * activity started with request code 1 returns and the restriction has been lifted, the dialog
 * sets RESULT_OK and closes.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.R;

import util.DeviceUtils;

public class DataSaverGuideActivity extends Activity
{
  /**
   * Non-null only when registered below S; onDestroy skips unregistering when it is null.
   */
  protected BroadcastReceiver closeDialogReceiver;

  public DataSaverGuideActivity()
  {
    this.closeDialogReceiver = null;
  }

  @Override
  protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    if (requestCode == 1)
    {
      // The result code is ignored and the restriction is checked again, so the dialog stays open
      // while data is still restricted.
      if (!DeviceUtils.isBackgroundDataRestricted(this.getApplicationContext()))
      {
        this.setResult(Activity.RESULT_OK);
        super.finish();
      }
    }
  }

  @Override
  protected final void onCreate(final Bundle bundle)
  {
    super.onCreate(bundle);
    setContentView(R.layout.data_saver_guide);

    this.setFinishOnTouchOutside(false);

    // From S no receiver is registered and closeDialogReceiver stays null.
    if (!DeviceUtils.isAtLeastS()) {
      final HomeKeyReceiver receiver = new HomeKeyReceiver(this, 0);
      this.closeDialogReceiver = receiver;
      this.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    final Context context = this.getApplicationContext();
    if (DeviceUtils.isBackgroundDataRestricted(context))
    {
      final TextView textview = (TextView)this.findViewById(R.id.data_saver_dialog_message);
      textview.setText(R.string.data_saver_dialog_text);
    }
    else
    {
      final TextView textview = (TextView)this.findViewById(R.id.data_saver_dialog_message);
      textview.setText(R.string.data_saver_dialog_registered_text);
      final Button buttonOk = (Button)this.findViewById(R.id.button_ok);
      buttonOk.setText(android.R.string.ok);
    }

    // OK is looked up again because the earlier lookup exists only in the else branch.
    final Button buttonOk = (Button)this.findViewById(R.id.button_ok);
    buttonOk.setOnClickListener(new GuideButtonListener(this, 1));
  }

  @Override
  protected final void onDestroy()
  {
    super.onDestroy();
    if (this.closeDialogReceiver != null)
    {
      this.unregisterReceiver(this.closeDialogReceiver);
    }
  }

}
