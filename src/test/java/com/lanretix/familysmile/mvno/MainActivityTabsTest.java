/*
 * Exercises MainActivity's tabs: the window list opened from the action bar, switching and closing
 * from it, the cap of eight windows on phone and tablet menus, child windows opened from links,
 * and restoring tabs after recreation. With one window the list has two rows and clicking row 0
 * opens a new window. With eight windows the list has eight rows. Saved tabs come back only with
 * autoreset_onclose off, so those tests switch it off and reload AppPreferences before saving.
 */
package com.lanretix.familysmile.mvno;

import static com.lanretix.familysmile.mvno.MainActivityGateTest.idle;
import static com.lanretix.familysmile.mvno.MainActivityGateTest.launch;
import static com.lanretix.familysmile.mvno.MainActivityGateTest.shownUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Tabs: new, switch, close, the limit of 8, child windows, saved state. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTabsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        TestState.licensed();
        controller = launch();
        activity = controller.get();
    }

    /**
     * Opens the list again on every call, so its adapter is read after the latest tab change.
     */
    private ListView windowList() {
        activity.findViewById(R.id.action_button_windowlist).performClick();
        return (ListView) activity.findViewById(R.id.list);
    }

    @Test
    public void windowListOpensSwitchesClosesUpToEight() {
        ListView list = windowList();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // With a single window its row hides the close button, so the last window cannot be closed
        // from the list.
        assertEquals(View.GONE, row.findViewById(R.id.image_close).getVisibility());
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(2, activity.tabs.getCount());
        // the recycled row of the only window gets its close button back
        list = windowList();
        // Passing the old row as convertView checks that reuse sets the close button back to
        // VISIBLE once there are two windows.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, row, list).findViewById(R.id.image_close).getVisibility());
        // The new window becomes active at index 1 and shows the homepage.
        assertEquals(1, activity.tabs.getActiveIndex());
        assertEquals(AppPreferences.requireInstance().getHomepage(), shownUrl(activity));

        // With two windows, row 1 maps to window 0, so clicking it switches back to the first
        // window.
        windowList().performItemClick(null, 1, 0);
        assertEquals(0, activity.tabs.getActiveIndex());

        // Two windows plus seven clicks would make nine; the count stays at 8, so the last click
        // is refused without a toast check.
        for (int i = 0; i < 7; i++) {
            shadowOf(activity).clickMenuItem(R.id.menu_new);
        }
        assertEquals(8, activity.tabs.getCount());
        activity.findViewById(R.id.action_button_overflow).performClick();
        // The overflow menu is opened so secondaryMenu reflects the current count; at eight
        // windows menu_new is disabled there.
        assertFalse(activity.secondaryMenu.findItem(R.id.menu_new).isEnabled());
        list = windowList();
        assertEquals(8, list.getAdapter().getCount());

        // Closing the row at position 3 removes exactly one window, going from 8 to 7.
        list.getAdapter().getView(3, null, list).findViewById(R.id.image_close).performClick();
        assertEquals(7, activity.tabs.getCount());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletMenuRefusesTheNinthTabWithAToast() {
        // Here the count starts at one, so seven clicks reach exactly eight on the tab strip, and
        // the next click is refused with err_tab_max.
        for (int i = 0; i < 7; i++) {
            shadowOf(activity).clickMenuItem(R.id.menu_new);
        }
        assertEquals(8, activity.tabStrip.getTabCount());
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        assertEquals(8, activity.tabs.getCount());
        assertEquals(activity.getString(R.string.err_tab_max), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void childWindowGoesBackToItsParentAndTabsSurviveRecreation() {
        // "open in new window" on a link: the WebView hands the link to the activity's handler
        Message link = Message.obtain(null, 101, R.id.menu_anchor_open_new, 0);
        link.getData().putString("url", "http://www.allowed.example/child");
        new MainActivityHandler(activity).handleMessage(link);
        idle();
        assertEquals(2, activity.tabs.getCount());
        assertEquals("http://www.allowed.example/child", shownUrl(activity));
        // The child keeps a reference to the window it came from, here window 0.
        assertSame(activity.tabs.getWindow(0), activity.tabs.getActiveWindow().getParent());

        // Back in the child closes it and makes the parent active again at index 0.
        activity.onBackPressed();
        assertEquals(1, activity.tabs.getCount());
        assertEquals(0, activity.tabs.getActiveIndex());

        // tabs are kept over a restart only without "auto reset on close"
        util.DeviceUtils.getDefaultPreferences(activity).edit().putBoolean("autoreset_onclose", false).commit();
        AppPreferences.requireInstance().loadPreferences();
        shadowOf(activity).clickMenuItem(R.id.menu_new);
        Bundle saved = new Bundle();
        // State is saved from the running controller and passed to a new activity; it must restore
        // two windows with index 1 active.
        controller.saveInstanceState(saved);
        MainActivity again = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup(saved).get();
        assertEquals(2, again.tabs.getCount());
        assertEquals(1, again.tabs.getActiveIndex());
    }

    @Test
    public void noWindowActiveAfterClosingTheOnlyOneOrRestoringNone() {
        // Removing the only window leaves none active, and getActiveWindow returns null for that.
        activity.tabs.removeWindow(0);
        assertNull(activity.tabs.getActiveWindow());

        // a state saved with no windows gives one blank window, which can then be selected
        util.DeviceUtils.getDefaultPreferences(activity).edit().putBoolean("autoreset_onclose", false).commit();
        AppPreferences.requireInstance().loadPreferences();
        Bundle saved = new Bundle();
        // -1 records no active window; restoring it still yields one blank window, which
        // selectTab(0) makes active.
        saved.putInt("windows_active", -1);
        MainActivity again = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup(saved).get();
        again.selectTab(0);
        assertSame(again.tabs.getWindow(0), again.tabs.getActiveWindow());
    }
}
