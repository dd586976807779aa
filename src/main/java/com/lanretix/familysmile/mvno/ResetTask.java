/*
 * Background task that wipes browser data and rebuilds the tab set. On the UI thread it first
 * shows a blocking progress dialog, calls prepareReset, hides the SSL icon and covers the content
 * with a white overlay. clearWebData then runs on a worker thread. Afterwards all tabs are closed,
 * a homepage tab is opened and selected, and the dialog is dismissed.
 */
package com.lanretix.familysmile.mvno;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class ResetTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected final Void doInBackground(final Void[] params) {
        // This runs off the UI thread, so clearWebData must not touch views.
        this.activity.clearWebData();
        return null;
    }

    @Override
    protected final void onPostExecute(final Void result) {
        this.activity.tabs.closeAll();
        this.activity.syncTabBar();
        this.activity.openNewTab(AppPreferences.requireInstance().getHomepage());
        this.activity.updateNavButtons();
        // Index 0 is selected right after closeAll and openNewTab, on the expectation that the new
        // homepage tab is then the first tab.
        this.activity.selectTab(0);
        // Checked before dismissing, because the dialog may already have been closed by the time
        // the background work ends.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    protected final void onPreExecute() {
        String message = this.activity.getString(R.string.msg_reset);
        // The dialog is indeterminate and not cancellable, so the user cannot dismiss it while
        // data is being cleared.
        this.progressDialog = ProgressDialog.show(
            this.activity, null, message, true, false);

        final MainActivity runningActivity = this.activity;
        runningActivity.prepareReset();

        final ImageView sslImage =
            (ImageView) this.activity.findViewById(R.id.image_ssl);
        sslImage.setVisibility(View.GONE);

        // A plain white FrameLayout hides the old page content while the tabs are torn down.
        final View view = new FrameLayout(this.activity);
        view.setBackgroundColor(Color.WHITE);
        this.activity.setContentOverlay(view);
    }

    ResetTask(final MainActivity activity) {
        this.activity = activity;
    }

    private ProgressDialog progressDialog;

    final MainActivity activity;
}
