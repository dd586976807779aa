/*
 * Forwards a popup menu selection to MainActivity.onOptionsItemSelected, so popup items get the
 * same handling as the options menu. The returned flag tells PopupMenu whether the click was
 * consumed.
 */
package com.lanretix.familysmile.mvno;

import android.view.MenuItem;
import android.widget.PopupMenu;

final class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final MainToolbarClickListener owner;
    
    PopupMenuItemListener(MainToolbarClickListener mainToolbarClickListener) {
        super();
        this.owner = mainToolbarClickListener;
    }
    
    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) { return this.owner.activity.onOptionsItemSelected(menuItem); }
}
