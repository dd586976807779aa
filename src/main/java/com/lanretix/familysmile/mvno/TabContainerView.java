/*
 * Frame holding the tab views, with a custom child drawing order driven by the tab bar's
 * selectedIndex.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.widget.FrameLayout;

final class TabContainerView extends FrameLayout {
	
	final TabBarView tabBar;
	
	TabContainerView(TabBarView tabBar, Context context) {
		super(context);
		this.tabBar = tabBar;
		setChildrenDrawingOrderEnabled(true);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
	
	// The selected tab is drawn last so that it overlaps its neighbours.
	@Override
	protected final int getChildDrawingOrder(int childCount, int index) {
		// With 4 children and selectedIndex 1, the draw order is 0, 2, 3, 1. selectedIndex must be
		// within the child range.
		if (index < tabBar.selectedIndex) return index;
		else if (index < childCount - 1) return index + 1;
		else return tabBar.selectedIndex;
	}
}
