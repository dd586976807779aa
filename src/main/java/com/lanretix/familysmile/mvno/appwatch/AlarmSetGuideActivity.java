/*
 * Shows a dialog about exact-alarm permission, with a registered message and an OK label when
 * alarms can already be scheduled. OK is wired to an ActivityClickListener. When an activity
 * started with request code 1 returns, the dialog sets RESULT_OK and closes only if exact alarms
 * are now allowed, and otherwise stays open.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.R;

import util.DeviceUtils;

public class AlarmSetGuideActivity extends Activity
{

  @Override
  protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    // The result code is ignored and the permission is checked again, so a user who comes back
    // without granting it still sees the dialog.
    if (requestCode == 1 && DeviceUtils.canScheduleExactAlarms(this.getApplicationContext()))
    {
      this.setResult(Activity.RESULT_OK);
      super.finish();
    }

  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.alarm_set_guide);

    this.setFinishOnTouchOutside(false);

    final Context context = this.getApplicationContext();
    if (DeviceUtils.canScheduleExactAlarms(context))
    {
      final TextView textview = (TextView)this.findViewById(R.id.alarm_set_dialog_message);
      textview.setText(R.string.alarm_set_dialog_registered_text);
      final Button buttonOk = (Button)this.findViewById(R.id.button_ok);
      buttonOk.setText(android.R.string.ok);
    }
    else
    {
      final TextView textview = (TextView)this.findViewById(R.id.alarm_set_dialog_message);
      textview.setText(R.string.alarm_set_dialog_text);
    }

    final Button buttonOk = (Button)this.findViewById(R.id.button_ok);
    buttonOk.setOnClickListener(new ActivityClickListener(this, 0));
  }

}
