/*
 * Shows the permissions that PermissionLoader returns as two lists: dangerous ones are always
 * listed, and normal ones sit behind a show-more toggle. onCreate sizes the window, loads both
 * maps, builds the lists through refreshPermissionLists, wires the agree and disagree buttons and
 * opens a yes/no dialog. refreshPermissionLists rebuilds every row from the two maps and the
 * expanded flag, so the maps must be loaded before it first runs. When the user leaves the
 * activity, the application's showPrompt is called with true.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.DeviceUtils;
import com.lanretix.familysmile.util.PermissionLoader;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class PermissionsActivity extends Activity
{
	     /**
	      * Keys are permission names and values their detail text; set from element 0 of
	      * loadPermissions() in onCreate, with normalPermissions taken from element 1.
	      */
	     private Map dangerousPermissions;
	     private Map normalPermissions;
	     Drawable highlightDrawable;
	     Drawable showMoreBackground;
	     /**
	      * Starts false, so the first refresh lists only dangerous rows and shows the "show"
	      * label.
	      */
	     boolean expanded = false;
	     
	     /**
	      * Inflates a fresh row with no parent each call; normal rows get the gray circle image,
	      * while dangerous rows keep the layout's own image.
	      */
	     private LinearLayout createPermissionRow(String name, String detail, boolean normal)
	     {
	         Context context = this.getApplicationContext();
	         LinearLayout row = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.permission_detail, null);
	         if(normal)
	         {
	             ((ImageView)row.findViewById(R.id.permission_item_image)).setImageResource(R.drawable.itemizer_circle_gray);
	         }

	         ((TextView)row.findViewById(R.id.permission_item)).setText(name);
	         ((TextView)row.findViewById(R.id.permission_item_detail)).setText(detail);
	         return row;
	     }

	     final void refreshPermissionLists()
	     {
	         LinearLayout dangerousList = (LinearLayout)this.findViewById(R.id.permission_dangerous);
	         // Clearing first lets refreshPermissionLists be called again without duplicating
	         // rows.
	         dangerousList.removeAllViews();
	         Iterator dangerousIterator = this.dangerousPermissions.entrySet().iterator();

	         while(dangerousIterator.hasNext())
	         {
	             Entry entry = (Entry)dangerousIterator.next();
	             dangerousList.addView(this.createPermissionRow((String)entry.getKey(), (String)entry.getValue(), false));
	         }

	         LinearLayout showMore = (LinearLayout)this.findViewById(R.id.show_more);
	         // When expanded, the label offers to hide and the collapsed arrow is shown; otherwise
	         // the label offers to show with the expanded arrow.
	         if(this.expanded)
	         {
	             ((TextView)showMore.findViewById(R.id.show_more_text)).setText(R.string.permissions_normal_hide);
	             ((ImageView)showMore.findViewById(R.id.show_more_icon)).setImageResource(R.drawable.ic_arrow_collapsed);
	         }
	         else
	         {
	             ((TextView)showMore.findViewById(R.id.show_more_text)).setText(R.string.permissions_normal_show);
	             ((ImageView)showMore.findViewById(R.id.show_more_icon)).setImageResource(R.drawable.ic_arrow_expanded);
	         }

	         // A new listener is set on every refresh and replaces the one set before, so the
	         // toggle always has exactly one.
	         showMore.setOnTouchListener(new ShowMoreTouchListener(this, showMore));
	         if(this.normalPermissions.size() <= 0)
	         {
	             // With no normal permissions the toggle is hidden and the normal
	             // list is left as it is.
	             showMore.setVisibility(View.GONE);
	         }
	         else
	         {
	             LinearLayout normalList = (LinearLayout)this.findViewById(R.id.permission_normal);
	             // Cleared even when collapsed, so collapsing after an expand removes the normal
	             // rows.
	             normalList.removeAllViews();
	             if(this.expanded)
	             {
	                 Iterator normalIterator = this.normalPermissions.entrySet().iterator();

	                 while(normalIterator.hasNext())
	                 {
	                     Entry entry = (Entry)normalIterator.next();
	                     normalList.addView(this.createPermissionRow((String)entry.getKey(), (String)entry.getValue(), true));
	                 }
	             }

	         }
	     }

	     @Override
	     public void onBackPressed()
	     {
	         super.onBackPressed();
	         this.finish();
	     }

	     @Override
	     public void onCreate(Bundle savedInstanceState)
	     {
	         super.onCreate(savedInstanceState);
	         // The no-title feature has to be requested before setContentView, or
	         // Android throws.
	         this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	         this.setContentView(R.layout.permissions);
	         if(DeviceUtils.isAtLeastKitKat())
	         {
	             // Only on devices where the KitKat check passes, a touch outside the window no
	             // longer finishes the activity.
	             super.setFinishOnTouchOutside(false);
	         }

	         this.highlightDrawable = this.getResources().getDrawable(android.R.color.holo_blue_dark);
	         this.showMoreBackground = ((LinearLayout)this.findViewById(R.id.show_more)).getBackground();
	         // On a phone in portrait the window fills the screen.
	         if(!DeviceUtils.isTablet(this.getApplicationContext()) && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
	         {
	             this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	         }
	         else
	         {
	             // Shown as a window of three quarters of the display size
	             Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	             // Divides before multiplying, so the remainder is dropped: a width of 1081 gives
	             // 1081 / 4 = 270, then 270 * 3 = 810.
	             int width = display.getWidth() / 4 * 3;
	             int height = display.getHeight() / 4 * 3;
	             LinearLayout activityLayout = (LinearLayout)this.findViewById(R.id.permission_activity);
	             // Changes the root layout's existing params in place rather than the window's
	             // size.
	             activityLayout.getLayoutParams().width = width;
	             activityLayout.getLayoutParams().height = height;
	         }

	         // Both maps must be set before refreshPermissionLists, which iterates and sizes them
	         // and would fail on null.
	         Map[] permissions = (new PermissionLoader(this)).loadPermissions();
	         this.dangerousPermissions = permissions[0];
	         this.normalPermissions = permissions[1];
	         this.refreshPermissionLists();
	         ((Button)this.findViewById(R.id.button_disagree)).setOnClickListener(new DisagreeClickListener(this));
	         ((Button)this.findViewById(R.id.button_agree)).setOnClickListener(new AgreeClickListener(this));
	         (new AlertDialog.Builder(this)).setCancelable(true).setTitle(R.string.app_name).setMessage(R.string.check_conflict_dialog_msg).setPositiveButton(android.R.string.yes, new ConflictYesClickListener(this)).setNegativeButton(android.R.string.no, new ConflictNoClickListener(this)).show();
	     }

	     @Override
	     public void onUserLeaveHint()
	     {
	         // Runs when the user moves the activity to the background by their own action, such
	         // as pressing Home, not when another activity is started over it.
	         super.onUserLeaveHint();
	         ((FamilySmile)this.getApplicationContext()).showPrompt(true);
	     }
	}
