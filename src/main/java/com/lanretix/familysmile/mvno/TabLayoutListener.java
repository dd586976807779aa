/*
 * One-shot layout callback that places a tab once it has been measured, and then unregisters
 * itself.
 */
package com.lanretix.familysmile.mvno;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

final class TabLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	final TabBarView tabBar;
	final View view;
	
	TabLayoutListener(TabBarView tabBar, View view) {
		this.tabBar = tabBar;
		this.view = view;
	}
	
	@Override
	public final void onGlobalLayout() {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// Margin is (width - overlap) * index, so width 200, overlap 20 and index 2 give 360,
		// overlapping the previous tab by 20 px.
		layoutParams.leftMargin =
			(view.getWidth() - tabBar.getResources().getDimensionPixelSize(R.dimen.tab_lap_margin)) * tabBar.indexOfTab(view);
		view.setLayoutParams(layoutParams);
		// Unregistering makes the margin set only once. The removal method was renamed at Jelly
		// Bean, so older versions use the earlier name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			tabBar.tabContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		else
			tabBar.tabContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}
}
