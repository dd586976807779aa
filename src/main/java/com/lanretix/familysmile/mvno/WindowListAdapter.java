/*
 * List adapter for the window overview that reads all its data live from the activity's tab
 * manager. While the manager is not full, an extra first row (a NewWindowView) precedes the
 * windows and shifts every window down by one position. When the manager is full, positions map
 * directly to windows. getView reuses convertView only when it is of the needed class, and fills
 * window rows with title, URL, favicon and a close button.
 */
package com.lanretix.familysmile.mvno;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class WindowListAdapter extends BaseAdapter {

    WindowListAdapter(final WindowListView listView) {
        this.panel = listView;
    }

    @Override
    public final int getCount() {
        // There is one more row than windows while a window can still be added. For example, 3
        // windows in a manager that is not full give 4 rows.
        final int count = this.panel.activity.getTabManager().getCount();
        return !this.panel.activity.getTabManager()
            .isFull() ? count + 1 : count;
    }

    @Override
    public final Object getItem(final int position) {
        if (this.panel.activity.getTabManager()
            .isFull()) {
            return this.panel.activity.getTabManager()
                .getWindow(position);
        }
        // Position 0 is the new-window row and has no item; any other position p maps to window p
        // - 1.
        return (position == 0) ? null : this.panel.activity.getTabManager()
            .getWindow(position - 1);
    }

    @Override
    public final long getItemId(final int position) {
        return 0L;
    }

    @Override
    public final View getView(final int position, final View convertView,
                              final ViewGroup parent) {
        View v = convertView;
        // The list mixes two view classes, so a recycled row is reused only when it is the class
        // this position needs.
        if (!this.panel.activity.getTabManager().isFull() && position == 0) {
            if (convertView != null && convertView instanceof NewWindowView) {
                v = convertView;
            } else {
                v = new NewWindowView(this.panel.activity);
            }
        } else {
            // newPosition is the window index once the offset of the new-window row is removed.
            final int newPosition = this.panel.activity.getTabManager()
                .isFull() ? position : (position - 1);
            // A position outside this range skips binding and returns convertView as it came in.
            if (newPosition >= 0 && this.getCount() > newPosition) {
                if (convertView != null && convertView instanceof WindowItemView) {
                    v = convertView;
                } else {
                    v = new WindowItemView(this, this.panel.activity);
                }
                final WindowItemView itemView = (WindowItemView) v;
                final BrowserWindow window = this.panel.activity.getTabManager()
                    .getWindow(newPosition);
                final int tag = WindowItemView.defaultId;
                // A null title shows the untitled string, and a null favicon falls back to the
                // bundled favicon drawable.
                final String title = window.getWebView()
                    .getTitle();
                ((TextView) itemView.findViewById(R.id.text_title))
                    .setText(
                        (title == null) ? itemView.getContext().getString(R.string.windows_untitled) : title);
                ((TextView) itemView.findViewById(R.id.text_url))
                    .setText(
                        window.getWebView().getUrl());
                final ImageView favicon = (ImageView) itemView
                    .findViewById(R.id.image_favicon);
                final Bitmap bitmap = window.getWebView()
                    .getFavicon();
                if (bitmap != null) {
                    favicon.setImageBitmap(bitmap);
                } else {
                    favicon.setImageResource(R.drawable.favicon);
                }
                final View imageView = itemView.findViewById(R.id.image_close);
                // The close button is hidden when getCount is 2 or less. For example, one window
                // plus the new-window row gives 2 and hides it, while two windows plus that row
                // give 3 and show it.
                if (2 >= itemView.adapter.getCount()) {
                    imageView.setVisibility(View.GONE);
                } else {
                    // A recycled row may come with the button hidden.
                    imageView.setVisibility(View.VISIBLE);
                    // A new TabCloseListener is attached on each bind, so a recycled row closes
                    // the window at its current index.
                    imageView.setOnClickListener(new TabCloseListener(itemView, newPosition));
                }
            }
        }
        return v;
    }

    final WindowListView panel;
}
