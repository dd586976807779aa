/*
 * Routes tab operations either to a TabBarView or to the ActionBar's own tabs. The constructor
 * builds a TabBarView and sets it as the action bar's custom view. The ActionBar branches run only
 * when tabBar is null.
 */
package com.lanretix.familysmile.mvno;

import android.app.ActionBar;
import android.view.View;

final class TabController {
	
	MainActivity activity;
	TabBarView tabBar;
	private ActionBar actionBar;
	
	final void clearTabs() {
		if (tabBar != null) {
			// Removing from the last tab down means no remaining tab needs its margin shifted or
			// its index changed.
			for (int i = tabBar.getTabCount(); --i >= 0;) tabBar.removeTab(i);
		} else {
			actionBar.removeAllTabs();
		}
	}
	
	final void addTab(View view) {
		if (tabBar != null) {
			// Tabs in the custom bar get a TouchActionListener in mode 1, while ActionBar tabs get
			// none.
			view.setOnTouchListener(new TouchActionListener(this, 1));
			tabBar.addTab(view);
		} else
			actionBar.addTab(actionBar.newTab().setCustomView(view).setTabListener(null), true);
	}
	
	final int getSelectedIndex() {
		if (tabBar != null) return tabBar.getSelectedIndex();
		// Fails if the ActionBar has no selected tab.
		return actionBar.getSelectedTab().getPosition();
	}
	
	final int getTabCount() {
		if (tabBar != null) return tabBar.getTabCount();
		return actionBar.getTabCount();
	}
	
	final void removeTab(int index) {
		// A negative index, such as -1 for no selection, is ignored.
		if (index < 0) return;
		if (tabBar != null) tabBar.removeTab(index);
		else actionBar.removeTabAt(index);
	}
	
	final void selectTab(int index) {
		// A negative index is ignored here as well.
		if (index < 0) return;
		if (tabBar != null) tabBar.selectTabAt(index);
		else actionBar.getTabAt(index).select();
	}
	
	TabController(MainActivity activity, ActionBar actionBar) {
		this.activity = activity;
		this.actionBar = actionBar;
		tabBar = new TabBarView(this.activity);
		this.actionBar.setCustomView(tabBar);
	}
}
