/*
 * Background task that records a visit with its title and URL through BookmarkDatabase, off the
 * main thread.
 */
package com.lanretix.familysmile.mvno;

import android.os.AsyncTask;

final class SaveTitleTask extends AsyncTask<Void, Void, Void> {
	
	final MainActivity activity;
	final String url;
	final String title;
	
	/**
	 * The constructor takes the title before the URL.
	 */
	SaveTitleTask(MainActivity activity, String title, String url) {
		this.activity = activity;
		this.url = url;
		this.title = title;
	}
	
	@Override
	protected final Void doInBackground(Void[] params) {
		BookmarkDatabase.recordVisit(this.activity.getContentResolver(), this.title, this.url);
		return null;
	}
}
