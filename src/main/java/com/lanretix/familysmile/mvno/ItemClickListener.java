package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * For kind 0, owner is a BookmarksActivity whose history row was picked. For kind 2, owner is a
 * TelephoneNumbersListActivity whose number was picked. For any other kind, owner is a
 * WindowListView listing the tabs.
 */
final class ItemClickListener implements AdapterView.OnItemClickListener
{
    public final int kind;
    final Object owner;
    
    public ItemClickListener(final Object owner, final int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }
    
    public final void onItemClick(final AdapterView adapterView, final View view, final int n, final long n2) {
        switch (this.kind) {
            default:
                MainActivity mainActivity;
                int index = n;
                if (((WindowListView)this.owner).activity.getTabManager().isFull()) {
                    mainActivity = ((WindowListView)this.owner).activity;
                }
                else {
                    mainActivity = ((WindowListView)this.owner).activity;
                    // While tabs can still be added, the first row opens a new tab.
                    if (index == 0) {
                        mainActivity.openNewTab(AppPreferences.requireInstance().getHomepage());
                        return;
                    }
                    // The later rows shift down by one, so row 3 selects tab 2.
                    index--;
                }
                mainActivity.selectTab(index);
                return;
            case 2:
                // Opens the status picker for the number; the choice comes back under 12345.
                final TelephoneNumbersListActivity list = (TelephoneNumbersListActivity)this.owner;
                final Bundle info = new Bundle();
                info.putString("tel_name", list.adapter.getName(n));
                info.putInt("tel_status", list.adapter.getStatus(n));
                info.putInt("tel_position", n);
                list.startActivityForResult(new Intent(list, TelephoneNumberStatusActivity.class).putExtra("tel_info", info), 12345);
                return;
            case 0:
                // Returns RESULT_OK (-1) with the row's intent. If building that intent fails, an
                // about:blank VIEW intent is returned, so the caller always gets a result.
                try {
                    ((BookmarksActivity)this.owner).setResult(Activity.RESULT_OK, ((BookmarksActivity)this.owner).historyAdapter.getIntentForGroupItem(n));
                    ((BookmarksActivity)this.owner).finish();
                }
                catch (Exception ex) {
                    ((BookmarksActivity)this.owner).setResult(Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse("about:blank")));
                    ((BookmarksActivity)this.owner).finish();
                }
        }
    }
}
