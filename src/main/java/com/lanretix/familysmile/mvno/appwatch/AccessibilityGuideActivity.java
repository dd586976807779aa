/*
 * Shows a dialog about the accessibility service whose text and buttons depend on whether
 * DeviceUtils reports the service as disabled for this package. When it is disabled, the disagree
 * button gets a GuideButtonListener. Otherwise the dialog shows the registered message, relabels
 * OK and hides the disagree button with its divider. In both cases OK gets an
 * AccessibilityGuideListener.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.R;

import util.DeviceUtils;

public class AccessibilityGuideActivity extends Activity
{

  @Override
  protected final void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.accessibility_guide);

    // Touching outside the dialog-style window does not close it, so the user has to use a button.
    this.setFinishOnTouchOutside(false);

    final Context context = this.getApplicationContext();
    final String packageName = this.getPackageName();
    if (DeviceUtils.isAccessibilityServiceDisabled(context, packageName))
    {
      final TextView textview = (TextView)this.findViewById(R.id.accessibility_dialog_message);
      textview.setText(R.string.accessibility_dialog_text);
      final View view = this.findViewById(R.id.button_disagree);
      view.setOnClickListener(new GuideButtonListener(this, 0));
    }
    else
    {
      final TextView textview = (TextView)this.findViewById(R.id.accessibility_dialog_message);
      textview.setText(R.string.accessibility_dialog_registered_text);
      final Button buttonOk = (Button)this.findViewById(R.id.button_ok);
      buttonOk.setText(android.R.string.ok);
      // Hiding the divider together with the disagree button leaves OK alone in the footer.
      final View view = this.findViewById(R.id.footer_button_divider_vertical);
      view.setVisibility(View.GONE);
      final View viewDisagree = this.findViewById(R.id.button_disagree);
      viewDisagree.setVisibility(View.GONE);
    }

    // OK is looked up again here because the earlier lookup exists only in the else branch.
    final Button buttonOk = (Button)this.findViewById(R.id.button_ok);
    buttonOk.setOnClickListener(new AccessibilityGuideListener(this, 0));
  }

}
