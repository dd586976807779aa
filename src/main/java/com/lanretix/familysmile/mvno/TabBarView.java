/*
 * Action-bar tab strip that stacks tab views in a TabContainerView inside a scroll view, with each
 * tab shifted by margin so it overlaps its left neighbour. selectedIndex marks the active tab,
 * which shows its close icon and hides its cover, and TabContainerView reads it to draw that tab
 * on top. addTab attaches a TabLayoutListener that sets the new tab's margin once it has a width.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class TabBarView extends LinearLayout {
	
	/**
	 * -1 means no tab is selected. It can point past the end after removals, which selectTab
	 * checks.
	 */
	int selectedIndex = -1;
	TabContainerView tabContainer;
	
	final void selectTabAt(int index) {
		selectTab(tabContainer.getChildAt(index));
	}
	
	final void selectTab(View view) {
		// The previous tab is looked up by index, and the range check ignores a stale index.
		View selectedTabView = selectedIndex >= 0 && selectedIndex < this.getTabCount() ?
				tabContainer.getChildAt(selectedIndex) : null;
		if (selectedTabView != null) {
			ImageView imageView = selectedTabView.findViewById(R.id.image_close);
			if (imageView != null) imageView.setVisibility(INVISIBLE);
			selectedTabView.findViewById(R.id.cover).setVisibility(VISIBLE);
			selectedTabView.setActivated(false);
		}
		// indexOfTab gives -1 if the view is not in the container.
		selectedIndex = indexOfTab(view);
		view.setFocusableInTouchMode(true);
		ImageView imageView = view.findViewById(R.id.image_close);
		if (imageView != null) imageView.setVisibility(VISIBLE);
		view.findViewById(R.id.cover).setVisibility(INVISIBLE);
		view.setActivated(true);
		tabContainer.invalidate();
	}
	
	public TabBarView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.action_bar_tab_bar, this);
		tabContainer = new TabContainerView(this, context);
		((ScrollTabBarView) findViewById(R.id.scroll_tab_bar)).addView(tabContainer);
		// setPadding takes pixels, so the top inset is 5 px whatever the screen density.
		setPadding(0, 5, 0, 0);
	}
	
	final void addTab(View view) {
		// The margin depends on the tab's measured width, so the layout listener is attached
		// before the view is added.
		tabContainer.getViewTreeObserver().addOnGlobalLayoutListener(new TabLayoutListener(this, view));
		tabContainer.addView(view);
		selectTab(view);
	}
	
	final int getSelectedIndex() {
		return selectedIndex;
	}
	
	final int getTabCount() {
		return tabContainer.getChildCount();
	}
	
	final int indexOfTab(View view) {
		return tabContainer.indexOfChild(view);
	}
	
	final void removeTab(int index) {
		// Tabs right of the removed one shift left by one step of width minus overlap. With width
		// 200 and overlap 20, a margin of 360 becomes 180, and a margin of 0 is left alone.
		for (int i = index + 1; i < tabContainer.getChildCount(); ++i) {
			View view = tabContainer.getChildAt(i);
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			if (marginLayoutParams.leftMargin > 0) {
				marginLayoutParams.leftMargin =
						marginLayoutParams.leftMargin - (view.getWidth() - getResources().getDimensionPixelSize(R.dimen.tab_lap_margin));
				view.setLayoutParams(marginLayoutParams);
			}
		}
		// Removal does not change selectedIndex.
		tabContainer.removeViewAt(index);
	}
}
