/*
 * Closes the tab at the position fixed when this listener was made, through the activity's tab
 * manager, then tells the adapter its data changed so the list redraws.
 */
package com.lanretix.familysmile.mvno;

import android.view.View;

final class TabCloseListener implements View.OnClickListener
{
    final WindowItemView itemView;
    final int position;
    
    @Override
    public final void onClick(final View view) {
        this.itemView.adapter.panel.activity.getTabManager().removeWindow(this.position);
        this.itemView.adapter.notifyDataSetChanged();
    }
    
    TabCloseListener(final WindowItemView itemView, final int position) {
        this.itemView = itemView;
        this.position = position;
    }
}
