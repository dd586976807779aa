/*
 * Checks an admin PIN off the UI thread for the device settings screen. onPreExecute shows a
 * progress dialog, doInBackground runs the check, and onPostExecute handles the result. The
 * activity's progressDialog field is shared across these steps and replaced each time a dialog is
 * shown.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import app.filter.CheckRequest;
import app.filter.CheckResult;
import app.filter.PasswordCheckTask;

import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.SettingsStore;

import util.DeviceUtils;

/**
 * PIN認証を実施する。
 *
 */
final class PinLoginTask extends AsyncTask<Void, Integer, CheckResult> {
    final DeviceSettingsActivity activity;
    final ConnectivityManager connectivityManager;
    final String pin;

    PinLoginTask(DeviceSettingsActivity activity, ConnectivityManager connectivityManager, String pin) {
        super();
        this.activity = activity;
        this.connectivityManager = connectivityManager;
        this.pin = pin;
    }

    @Override
    protected final CheckResult doInBackground(Void... params) {
        CheckResult retVal;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no network the reason is "network_down", whatever the PIN. An empty PIN is rejected
        // locally with reason "pasword_not_match" and no request is sent.
        if (activeNetwork == null) {
            retVal = new CheckResult();
            retVal.passed = false;
            retVal.reason = "network_down";
        } else if (!"".equals(pin)) {
            CheckRequest request = new CheckRequest();
            request.password = pin;
            // Only a non-empty PIN with an active network is sent, together with the stored
            // affiliate key as the terminal ID.
            request.termId = SettingsStore.requireInstance().getAffiliateKey();
            return (CheckResult) new PasswordCheckTask().send(request);
        } else {
            retVal = new CheckResult();
            retVal.passed = false;
            retVal.reason = "pasword_not_match";
        }

        return retVal;
    }

    @Override
    protected final void onPostExecute(CheckResult result) {
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }

        // From Lollipop on, the accessibility service is asked to guard, otherwise
        // AppFilteringService refreshes; then the settings screen closes.
        if (result.passed) {
            if (DeviceUtils.isAtLeastLollipop()) {
                FSAccessibilityService.requestAccessibilityGuard();
            } else {
                AppFilteringService.requestRefresh();
            }
            activity.finish();
        } else {
            // Server error text is the default; only "network_down", "pasword_not_match" and
            // "maintenance" pick other texts, so a null or unknown reason stays a server error.
            String errorMessage = activity.getString(R.string.admin_login_error_server);
            if (result.reason != null) {
                if (result.reason.equals("network_down")) {
                    errorMessage = activity.getString(R.string.admin_login_error_network);
                } else if (result.reason.equals("pasword_not_match")) {
                    errorMessage = activity.getString(R.string.block_temporary_error);
                } else if (result.reason.equals("maintenance")) {
                    errorMessage = activity.getString(R.string.admin_login_error_maintenance);
                }
            }
            DeviceSettingsActivity.showErrorDialog(activity, errorMessage);
        }
    }

    @Override
    protected final void onPreExecute() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Matches doInBackground's request condition, so the dialog shows only when a request will
        // be sent; onPostExecute copes with a missing dialog.
        if (!"".equals(pin) && activeNetwork != null) {
            activity.progressDialog = ProgressDialog.show(
                    activity,
                    null,
                    activity.getString(R.string.msg_authenticating),
                    false,
                    false);
            activity.progressDialog.setMax(1);
        }
    }

    @Override
    protected final void onProgressUpdate(Integer... progress) {
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.setProgress(progress[0]);
        }
    }
}
