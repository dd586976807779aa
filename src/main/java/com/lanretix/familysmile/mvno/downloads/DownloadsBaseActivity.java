/*
 * Abstract base that holds the adapter and the service the package's helper classes reach through
 * the activity. Subclasses decide how a finished download is opened.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.app.Activity;

/**
 * What the list's worker classes (adapter, listeners, service connection) use of a downloads list
 * screen; both DownloadsActivityV11 and the older DownloadsActivity build on it.
 */
abstract class DownloadsBaseActivity extends Activity
{

    abstract void openDownloadedFile(DownloadItem downloaditem);

    DownloadsAdapter adapter;
    DownloadsServiceV11 service;
}
