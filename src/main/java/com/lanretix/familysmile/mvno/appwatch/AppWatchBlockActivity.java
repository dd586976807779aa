/*
 * Shows the block screen for a blocked app, built from the launching intent and rebuilt on each
 * new intent or configuration change. A time-block bundle produces a schedule message and hides
 * the app info and parent-message views. Otherwise a link opens the accessibility guide, and
 * AppListTask runs for the "pkg" package. Both the terminate button and Back lead to
 * exitBlockedApp, which leaves by a route chosen by API level. onResume clears the accessibility
 * service's block-shown state.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.R;

import schedule.ScheduleBlockManager;
import util.DeviceUtils;

public class AppWatchBlockActivity extends Activity
{
  /**
   * The intent that refreshView reads; onNewIntent replaces it before rebuilding the view.
   */
  private Intent blockIntent;
  /**
   * Dismissed in onUserLeaveHint if it is showing.
   */
  AlertDialog blockDialog;

  public AppWatchBlockActivity()
  {
    this.blockDialog = null;
  }

  protected void refreshView()
  {
    // setContentView rebuilds every view, so texts and listeners are set again on each call.
    setContentView(R.layout.block_app);

    final Bundle inTimeBundle = this.blockIntent.getBundleExtra("EXTRA_IN_TIME_BLOCK_MESSAGE");
    if (inTimeBundle != null) {
      final TextView blockDetail = (TextView)this.findViewById(R.id.message_block_detail);
      final TextView blockFooter = (TextView)this.findViewById(R.id.message_block_detail_footer);
      final int startWeek = inTimeBundle.getInt("start_week");
      final int startHour = inTimeBundle.getInt("start_hour");
      final int endWeek = inTimeBundle.getInt("end_week");
      final int endHour = inTimeBundle.getInt("end_hour");
      String timeSchedule;
      // Bundle.getInt gives 0 for missing keys, so an empty bundle selects the all-time message.
      // Equal start and end, such as day 2 at 9 to day 2 at 9, also select it. Other windows, such
      // as day 1 at 8 to day 5 at 17, are formatted with both day names and hours.
      if ((startWeek == endWeek) && (startHour == endHour)) {
        timeSchedule = getString(R.string.app_all_time_block_message);
      } else {
        timeSchedule = getString(R.string.app_in_time_block_message,
            ScheduleBlockManager.getDayName(getApplicationContext(), startWeek), startHour,
            ScheduleBlockManager.getDayName(getApplicationContext(), endWeek), endHour);
      }
      blockDetail.setText(timeSchedule);
      blockFooter.setText(getString(R.string.block_app_message_detail));

      final HorizontalScrollView scrolledView = (HorizontalScrollView)this.findViewById(R.id.app_info);
      scrolledView.setVisibility(View.GONE);
      final RelativeLayout relativeLayout = (RelativeLayout)this.findViewById(R.id.to_parent_message_layout);
      relativeLayout.setVisibility(View.GONE);
      final TextView messageText = (TextView)this.findViewById(R.id.message_block_to_parent);
      messageText.setVisibility(View.GONE);
    } else {
      final TextView modeMes = (TextView) this.findViewById(R.id.message_block_dialog_message);
      modeMes.setText(Html.fromHtml(getString(R.string.block_detail_dialog_link)));
      final LinearLayout buttonGuide = (LinearLayout) findViewById(R.id.message_block_dialog_link);
      buttonGuide.setOnClickListener(new AccessibilityGuideListener(this, 1));
      final TextView textMes = (TextView)this.findViewById(R.id.message_block_detail);
      textMes.setVisibility(View.GONE);
      final LinearLayout layout = (LinearLayout)findViewById(R.id.app_list);
      // The container gets exactly one fresh block_applist view before AppListTask runs with the
      // "pkg" extra.
      layout.removeAllViews();
      final LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View scheduledAppView = inflater.inflate(R.layout.block_applist, null);
      layout.addView(scheduledAppView);
      new AppListTask(this).execute(this.blockIntent.getStringExtra("pkg"));
    }

    final Button button = (Button)this.findViewById(R.id.button_terminate);
    button.setOnClickListener(new ActivityClickListener(this, 1));
  }

  /**
   * From API 23: launch home, then finish. API 21–22: ask the service for bit 32 (home), then
   * finish. Older: relaunch the base activity from the extras, launch home, kill background
   * processes for the base and blocked packages, and return without finishing.
   */
  protected final void exitBlockedApp()
  {
    if (DeviceUtils.isAtLeastMarshmallow())
    {
      Intent homekeyIntent = new Intent(Intent.ACTION_MAIN);
      homekeyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      homekeyIntent.addCategory(Intent.CATEGORY_HOME);
      this.startActivity(homekeyIntent);
    }
    else if (DeviceUtils.isAtLeastLollipop())
    {
      final Intent serviceIntent = new Intent(this, AppFilteringService.class);
      // ask the service to switch to the home screen
      serviceIntent.setFlags(32);
      this.startService(serviceIntent);
    }
    else
    {
      final String basePkg = this.blockIntent.getStringExtra("basePkg");
      final String baseClass = this.blockIntent.getStringExtra("baseClass");
      // Both extras are needed to name a component; if either is missing, only home is launched.
      if (basePkg != null && baseClass != null)
      {
        try
        {
          Intent intent = new Intent();
          intent.setClassName(basePkg, baseClass);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
          this.startActivity(intent);
        }
        catch (Throwable ignored)
        {
          ignored.toString();
        }
      }
      Intent homekeyIntent = new Intent(Intent.ACTION_MAIN);
      homekeyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      homekeyIntent.addCategory(Intent.CATEGORY_HOME);
      this.startActivity(homekeyIntent);
      String blockedPackage = this.blockIntent.getStringExtra("pkg");
      ActivityManager activityManager = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
      if (basePkg != null)
      {
        // Runs after home is launched, since killBackgroundProcesses acts only on processes in the
        // background.
        activityManager.killBackgroundProcesses(basePkg);
      }
      if (blockedPackage != null)
      {
        activityManager.killBackgroundProcesses(blockedPackage);
      }
      return;
    }
    this.finish();
  }

  @Override
  public void onBackPressed()
  {
    // Below Lollipop the default Back handling and finish run, and exitBlockedApp still follows.
    // From Lollipop on, Back only calls exitBlockedApp.
    if (!DeviceUtils.isAtLeastLollipop())
    {
      super.onBackPressed();
      finish();
    }
    this.exitBlockedApp();
  }

  @Override
  public final void onConfigurationChanged(final Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Rebuilds the layout for the new configuration's resources while keeping the current
    // blockIntent.
    this.refreshView();
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.blockIntent = this.getIntent();
    this.refreshView();
  }

  @Override
  protected final void onNewIntent(final Intent intent)
  {
    // Only blockIntent changes; getIntent still returns the intent that created the activity.
    this.blockIntent = intent;
    this.refreshView();
  }

  @Override
  protected final void onResume()
  {
    super.onResume();
    // Runs each time the block screen comes to the front.
    FSAccessibilityService.clearBlockShown();
  }

  @Override
  public void onUserLeaveHint()
  {
    if (this.blockDialog != null && this.blockDialog.isShowing())
    {
      this.blockDialog.dismiss();
    }
    super.onUserLeaveHint();
  }

}
