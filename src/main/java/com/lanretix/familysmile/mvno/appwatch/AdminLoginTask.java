/*
 * Checks an administrator password off the UI thread for SettingsBlockActivity and acts on the
 * result. onPreExecute may show a progress dialog kept in the activity's progressDialog field.
 * doInBackground builds a CheckResult itself when there is no network or the password is empty,
 * and otherwise gets one from PasswordCheckTask. onPostExecute dismisses the dialog, then either
 * finishes the activity after a filtering request or shows an alert chosen by the result's reason.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.ProgressDialog;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import app.filter.CheckRequest;
import app.filter.CheckResult;
import app.filter.PasswordCheckTask;
import com.lanretix.familysmile.mvno.SettingsStore;
import com.lanretix.familysmile.mvno.R;
import util.DeviceUtils;

final class AdminLoginTask extends AsyncTask
{

    @Override
    protected final Object doInBackground(Object[] params)
    {
        CheckResult result;
        // Connectivity is read again here instead of relying on onPreExecute, so a connection lost
        // in between still yields the network_down result.
        if (activity.connectivityManager.getActiveNetworkInfo() == null)
        {
            result = new CheckResult();
            result.passed = false;
            result.reason = "network_down";
        } else
        {
            // An empty password fails locally with reason pasword_not_match and never reaches the
            // server; any other password is sent with the affiliate key as termId, and the
            // server's CheckResult is returned unchanged.
            if (!"".equals(password))
            {
                CheckRequest request = new CheckRequest();
                request.password = password;
                request.termId = SettingsStore.requireInstance().getAffiliateKey();
                return (CheckResult)(new PasswordCheckTask()).send(request);
            }
            result = new CheckResult();
            result.passed = false;
            result.reason = "pasword_not_match";
        }
        return result;
    }

    AdminLoginTask(SettingsBlockActivity activity, String password)
    {
        this.activity = activity;
        this.password = password;
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        CheckResult result = (CheckResult)obj;
        // The dialog is dismissed and the field cleared before either branch, so neither success
        // nor the alert leaves it on screen.
        if (activity.progressDialog != null && activity.progressDialog.isShowing())
        {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
        if (result.passed)
        {
            if (DeviceUtils.isAtLeastLollipop())
            {
                FSAccessibilityService.requestAccessibilityGuard();
            } else
            {
                AppFilteringService.requestRefresh();
            }
            activity.finish();
            return;
        }
        String errorMessage;
        // A null or unrecognised reason falls back to the generic server error, and
        // pasword_not_match shows the block_temporary_error text.
        if (result.reason != null)
        {
            if (result.reason.equals("network_down"))
            {
                errorMessage = activity.getString(R.string.admin_login_error_network);
            } else
            if (result.reason.equals("pasword_not_match"))
            {
                errorMessage = activity.getString(R.string.block_temporary_error);
            } else
            if (result.reason.equals("maintenance"))
            {
                errorMessage = activity.getString(R.string.admin_login_error_maintenance);
            } else
            {
                errorMessage = activity.getString(R.string.admin_login_error_server);
            }
        } else
        {
            errorMessage = activity.getString(R.string.admin_login_error_server);
        }
        activity.showAlert(errorMessage);
    }

    @Override
    protected final void onPreExecute()
    {
        NetworkInfo networkinfo = activity.connectivityManager.getActiveNetworkInfo();
        if (!"".equals(password) && networkinfo != null)
        {
            activity.progressDialog = ProgressDialog.show(activity, activity.getApplicationContext().getString(R.string.app_name), activity.getApplicationContext().getString(R.string.msg_authenticating), false, false);
        }
    }

    final SettingsBlockActivity activity;
    final String password;
}
