/*
 * Shows download records as list rows. The constructor starts loader 0, whose callbacks store a
 * cursor and its column indexes in the package fields here; getCount and getItem read that cursor,
 * and getItem turns a row into a fresh DownloadItem on each call. getView fills a row with the
 * icon of an app that opens the file type, the file name, the host, and either a result line with
 * a date for finished states or a progress bar for pending ones. On Nougat and later each row also
 * carries its position as a tag and a touch listener that forwards clicks to the ListView.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanretix.familysmile.mvno.R;

import util.DeviceUtils;

import java.util.Date;
import java.util.List;

final class DownloadsAdapter extends BaseAdapter {
    /**
     * Set and cleared by CursorLoaderCallbacks; null before the first load and after a reset.
     */
    Cursor cursor;
    final DownloadsBaseActivity activity;
    /**
     * Column indexes into the current cursor, refreshed each time a load finishes; getItem uses
     * them to read a row.
     */
    int idColumn;
    int urlColumn;
    private final LayoutInflater inflater;
    int fileNameColumn;
    int destColumn;
    int mimeTypeColumn;
    int totalSizeColumn;
    int currentSizeColumn;
    int modifiedColumn;
    int stateColumn;
    int contentUriColumn;

    DownloadsAdapter(DownloadsBaseActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(this.activity);
        // initLoader reuses an existing loader 0 if the activity already has one, otherwise it
        // creates one through these callbacks.
        this.activity.getLoaderManager().initLoader(0, null, new CursorLoaderCallbacks(this));
    }

    /**
     * Queries the records again; the loader hands the new cursor to CursorLoaderCallbacks.
     */
    final void reload() {
        // restartLoader drops the old loader 0 and queries again with new callbacks.
        this.activity.getLoaderManager().restartLoader(0, null, new CursorLoaderCallbacks(this));
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        View row;
        // A recycled row keeps its inflated layout and background, so only new rows are given the
        // themed selectable background.
        if (view == null) {
            row = this.inflater.inflate(R.layout.download_item, null);
            if (DeviceUtils.isAtLeastNougat()) {
                TypedValue typedValue = new TypedValue();
                this.activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                row.setBackgroundResource(typedValue.resourceId);
            }
        } else {
            row = view;
        }
        DownloadItem downloadItem = (DownloadItem) getItem(i);
        if (downloadItem != null) {
            ImageView imageView = (ImageView) row.findViewById(R.id.image_icon);
            // Hidden first so a recycled row does not keep a previous item's icon when no app
            // matches.
            imageView.setVisibility(View.INVISIBLE);
            String status = "";
            if (downloadItem.mimeType != null) {
                // show the icon of the first app able to open this MIME type
                Intent intent = new Intent("android.intent.action.VIEW");
                // The file URI has an empty path, so only the MIME type decides which activities
                // match.
                intent.setDataAndType(Uri.fromParts("file", "", null), downloadItem.mimeType);
                PackageManager packageManager = this.activity.getPackageManager();
                // MATCH_DEFAULT_ONLY limits the results to activities that accept the default
                // category.
                List queryIntentActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (!queryIntentActivities.isEmpty()) {
                    Drawable loadIcon = ((ResolveInfo) queryIntentActivities.get(0)).activityInfo.loadIcon(packageManager);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(loadIcon);
                }
            }
            ((TextView) row.findViewById(R.id.text_title)).setText(downloadItem.fileName);
            ((TextView) row.findViewById(R.id.text_host)).setText(Uri.parse(downloadItem.url).getHost());
            ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progress);
            TextView progressText = (TextView) row.findViewById(R.id.text_progress);
            TextView resultText = (TextView) row.findViewById(R.id.text_complete);
            TextView dateText = (TextView) row.findViewById(R.id.text_date);
            if (downloadItem.isCompleted()) {
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                resultText.setVisibility(View.VISIBLE);
                switch (downloadItem.state) {
                    case 512:
                        // Shows the total size when it is known (above 0), otherwise the bytes
                        // downloaded so far; e.g. totalSize 0 with 4096 bytes downloaded shows the
                        // size of 4096 bytes.
                        resultText.setText(this.activity.getString(R.string.downloads_completed, Formatter.formatFileSize(this.activity, 0 >= downloadItem.totalSize ? downloadItem.downloadedBytes : downloadItem.totalSize)));
                        break;
                    case 528:
                        resultText.setText(this.activity.getString(R.string.downloads_err_block));
                        break;
                    case 547:
                        resultText.setText(this.activity.getString(R.string.downloads_err_file));
                        break;
                    case 549:
                        resultText.setText(this.activity.getString(R.string.downloads_err_auth));
                        break;
                    default:
                        resultText.setText(this.activity.getString(R.string.downloads_err_misc));
                        break;
                }
                dateText.setVisibility(View.VISIBLE);
                // The modified time is shown as a date only, in the user's locale format.
                dateText.setText(DateFormat.getDateFormat(this.activity).format(new Date(downloadItem.lastModified)));
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                switch (downloadItem.state) {
                    // States 0 and 256 both read as pending.
                    case 0:
                    case 256:
                        progressText.setText(this.activity.getString(R.string.downloads_pending));
                        break;
                    case 257:
                        progressText.setText(this.activity.getString(R.string.downloads_paused));
                        break;
                    default:
                        // Other states get a status word for 258 and 259, and an empty status for
                        // any other value.
                        if (downloadItem.state == 258) {
                            status = this.activity.getString(R.string.downloads_running);
                        } else if (downloadItem.state == 259) {
                            status = this.activity.getString(R.string.downloads_paused);
                        }
                        // without a known total size the progress cannot be shown, only the status
                        if (0 >= downloadItem.totalSize) {
                            progressText.setText(status);
                            progressBar.setIndeterminate(true);
                        } else {
                            // Percent done, clamped to 0..100 and computed in long before the
                            // division; e.g. 250 of 1000 bytes gives (100*250)/1000 = 25.
                            int max = (int) Math.max(0L, Math.min(100L, (100 * downloadItem.downloadedBytes) / downloadItem.totalSize));
                            TextView textView4 = progressText;
                            textView4.setText(status + " " + this.activity.getString(R.string.downloads_progress, Integer.valueOf(max), Formatter.formatFileSize(this.activity, downloadItem.downloadedBytes), Formatter.formatFileSize(this.activity, downloadItem.totalSize)));
                            progressBar.setIndeterminate(false);
                            progressBar.setProgress(max);
                        }
                        break;
                }
                resultText.setVisibility(View.GONE);
                dateText.setVisibility(View.GONE);
            }
        }
        if (DeviceUtils.isAtLeastNougat()) {
            // The tag gives ItemTouchListener the row position it passes to the list's click
            // listener, and each bind replaces the row's touch listener with a new one.
            row.setTag(Integer.valueOf(i));
            row.setOnTouchListener(new ItemTouchListener(this, row));
            // The older list keeps its list's context-menu listener, which reads the row's menu info.
            if (this.activity instanceof DownloadsActivityV11) {
                this.activity.registerForContextMenu(row);
            }
        }
        return row;
    }

    @Override
    public final int getCount() {
        // 0 when no cursor is loaded or the cursor has been closed.
        return this.cursor == null ? 0 : !this.cursor.isClosed() ? this.cursor.getCount() : 0;
    }

    @Override
    public final Object getItem(int i) {
        DownloadItem downloadItem;
        // Requires a loaded cursor; a closed cursor or a position past its rows yields null, and
        // getView then leaves the row's fields unfilled.
        if (this.cursor.isClosed() || !this.cursor.moveToPosition(i)) {
            downloadItem = null;
        } else {
            downloadItem = new DownloadItem();
            downloadItem.id = this.cursor.getInt(this.idColumn);
            downloadItem.url = this.cursor.getString(this.urlColumn);
            downloadItem.fileName = this.cursor.getString(this.fileNameColumn);
            downloadItem.destination = this.cursor.getString(this.destColumn);
            downloadItem.mimeType = this.cursor.getString(this.mimeTypeColumn);
            downloadItem.totalSize = this.cursor.getLong(this.totalSizeColumn);
            downloadItem.downloadedBytes = this.cursor.getLong(this.currentSizeColumn);
            downloadItem.lastModified = this.cursor.getLong(this.modifiedColumn);
            downloadItem.state = this.cursor.getInt(this.stateColumn);
            downloadItem.contentUri = this.cursor.getString(this.contentUriColumn);
        }
        return downloadItem;
    }

    @Override
    public final long getItemId(int i) {
        return 0;
    }
}
