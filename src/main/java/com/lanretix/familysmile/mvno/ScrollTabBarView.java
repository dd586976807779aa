/*
 * A horizontal scroll view for a tab bar that hides its horizontal scroll bar and turns off the
 * overscroll effect. Both constructors apply these two settings, so any constructor added later
 * needs the same calls.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ScrollTabBarView extends HorizontalScrollView {

    public ScrollTabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setHorizontalScrollBarEnabled(false);
        super.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public ScrollTabBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setHorizontalScrollBarEnabled(false);
        super.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

}
