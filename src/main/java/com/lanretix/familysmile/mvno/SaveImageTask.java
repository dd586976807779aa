/*
 * Background task that stores a page's favicon for its URL through BookmarkDatabase, keeping the
 * write off the main thread.
 */
package com.lanretix.familysmile.mvno;

import android.graphics.Bitmap;
import android.os.AsyncTask;

final class SaveImageTask extends AsyncTask<Void, Void, Void> {
	
	final MainActivity activity;
	final String url;
	final Bitmap favicon;
	
	SaveImageTask(MainActivity activity, String url, Bitmap favicon) {
		this.activity = activity;
		this.url = url;
		this.favicon = favicon;
	}
	
	@Override
	protected final Void doInBackground(Void[] params) {
		BookmarkDatabase.saveFavicon(activity.getContentResolver(), url, null, favicon);
		return null;
	}
}
