/*
 * Prepares a download in three steps of an AsyncTask. onPreExecute shows a progress dialog that
 * cannot be cancelled and keeps it on the activity. doInBackground sends a HEAD request to read
 * Content-Type. onPostExecute closes the dialog and opens a create-document picker whose result
 * comes back to the activity under request code 10. A content type that is found overwrites
 * activity.pendingDownload.mimeType, and that type, the URL and the content disposition give the
 * suggested file name.
 */
package com.lanretix.familysmile.mvno;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

final class DownloadTypeTask extends AsyncTask
{
    private String url;
    private String userAgent;
    final MainActivity activity;
    
    @Override
    protected final Object doInBackground(final Object[] array) {
        // Any failure in the request is swallowed and leaves contentType null, which onPostExecute
        // treats as an unknown type.
        HttpURLConnection connection = null;
        String contentType = null;
        // HEAD request to learn the content type before saving
        try {
            connection = (HttpURLConnection)new URL(this.url).openConnection();
            connection.addRequestProperty("User-Agent", this.userAgent);
            connection.setRequestMethod("HEAD");
            connection.connect();
            contentType = connection.getHeaderField("Content-Type");
        }
        catch (Exception ex) {}
        finally {
            if (connection != null) {
                try {
                    // The stream is closed before disconnect, and errors while closing are
                    // ignored.
                    if (connection.getInputStream() != null) {
                        connection.getInputStream().close();
                    }
                }
                catch (Exception ex) {}
                connection.disconnect();
            }
        }
        return contentType;
    }
    
    DownloadTypeTask(final MainActivity activity, final String url, final String userAgent) {
        this.activity = activity;
        this.url = url;
        this.userAgent = userAgent;
    }
    
    @Override
    protected final void onPostExecute(final Object o) {
        final String s = (String)o;
        if (this.activity.cancelDownloadDialog != null && this.activity.cancelDownloadDialog.isShowing()) {
            this.activity.cancelDownloadDialog.dismiss();
            this.activity.cancelDownloadDialog = null;
        }
        if (s != null) {
            this.activity.pendingDownload.mimeType = s;
        }
        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        String type;
        if (s == null) {
            type = "*/*";
        }
        else {
            type = s;
        }
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_TITLE, URLUtil.guessFileName(this.url, this.activity.pendingDownload.contentDisposition, this.activity.pendingDownload.mimeType));
        try {
            this.activity.startActivityForResult(intent, 10);
        }
        catch (ActivityNotFoundException ex) {
            // If no app handles ACTION_CREATE_DOCUMENT, a toast is shown instead of a crash.
            Toast.makeText(this.activity, this.activity.getString(R.string.downloads_err_misc), Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected final void onPreExecute() {
        this.activity.cancelDownloadDialog = ProgressDialog.show((Context)this.activity, (CharSequence)null, (CharSequence)this.activity.getString(R.string.msg_preparing_download), false, false, null);
    }
}
