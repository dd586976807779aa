/*
 * Runs ContactAdapter.load on a background thread. On the UI thread it then stores the rows in
 * ContactAdapter.loaded and calls the activity's run, which can build the adapter from them.
 */
package com.lanretix.familysmile.mvno;

import android.os.AsyncTask;

import java.util.List;

/**
 * Reads the address book off the UI thread, then lets the number list screen build its list.
 */
final class ContactLoadTask extends AsyncTask<Void, Void, List<ContactAdapter.Contact>> {
    private final TelephoneNumbersListActivity activity;

    ContactLoadTask(TelephoneNumbersListActivity activity) {
        this.activity = activity;
    }

    @Override
    protected List<ContactAdapter.Contact> doInBackground(Void... params) {
        return ContactAdapter.load(activity.getApplicationContext());
    }

    @Override
    protected void onPostExecute(List<ContactAdapter.Contact> contacts) {
        // The rows are stored before run() so an adapter created during run takes them over.
        ContactAdapter.loaded = contacts;
        activity.run();
    }
}
