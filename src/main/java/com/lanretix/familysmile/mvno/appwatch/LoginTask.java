/*
 * Runs an account login with an ID and password off the UI thread for one of two screens, chosen
 * by the constructor. onPreExecute shows a progress dialog on the owning activity. performLogin
 * checks the network and the input, then sends the request. handleLoginResult dismisses the
 * dialog, then either refreshes filtering and finishes the activity, or shows an error. Each step
 * switches on mode and casts activity to the screen type that mode implies.
 */
package com.lanretix.familysmile.mvno.appwatch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import app.filter.AccountRequest;
import app.filter.ResponseResult;
import app.filter.SubscriptionRequest;

import com.lanretix.familysmile.mvno.R;
import com.lanretix.familysmile.mvno.SettingsStore;

import util.DeviceUtils;

/**
 * 管理者認証を実施する。
 *
 */
final class LoginTask extends AsyncTask<Void, Integer, ResponseResult> {
    public final int mode; // 0:DeviceSettings  1:SettingsBlock
    final Activity activity;
    /**
     * Holds a ConnectivityManager in mode 0 and the affiliate key String in mode 1; each mode
     * casts it to its own type, so reading it under the other mode fails the cast.
     */
    final Object manager;
    final String loginId;
    final String password;

    /**
     * Device-settings mode: the network check uses the given manager, and the terminal ID comes
     * from the stored settings.
     */
    public LoginTask(DeviceSettingsActivity activity, ConnectivityManager connectivityManager, String loginId, String password) {
        super();
        mode = 0;

        this.activity = activity;
        this.manager = connectivityManager;
        this.loginId = loginId;
        this.password = password;
    }

    /**
     * Settings-block mode: the network check uses the activity's own connectivityManager, and the
     * given affiliate key is sent as the terminal ID.
     */
    public LoginTask(SettingsBlockActivity activity, String loginId, String password, String affiliateKey) {
        super();
        mode = 1;

        this.activity = activity;
        this.loginId = loginId;
        this.password = password;
        this.manager = affiliateKey;
    }

    @Override
    protected final ResponseResult doInBackground(Void... params) {
        // Both cases make the same call; performLogin switches on mode itself.
        switch(mode) {
        case 0:
            return performLogin();
        default:
            return performLogin();
        }
    }

    @Override
    protected final void onPostExecute(ResponseResult result) {
        switch(mode) {
        case 0:
            handleLoginResult(result);
            break;
        default:
            handleLoginResult(result);
            break;
        }
    }

    /**
     * With no active network it returns a failed result with message "network_down". With either
     * field empty the message is "login_failure". Only with a network and both fields filled does
     * it send the request and return the server's result unchanged. The network is checked first,
     * so empty fields with no network report a network error.
     */
    protected final ResponseResult performLogin() {
        switch(mode) {
        case 0: {
            ResponseResult result;
            NetworkInfo activeNetwork = ((ConnectivityManager) manager).getActiveNetworkInfo();
            String apiResponse = "login_failure";

            if (activeNetwork == null) {
                result = new ResponseResult();
                result.success = false;
                apiResponse = "network_down";
            } else if (!"".equals(loginId) && !"".equals(password)) {
                AccountRequest request = new AccountRequest();
                request.mail = loginId;
                request.password = password;
                // Both modes send carrier "1" to the same login endpoint; they differ only in
                // where the terminal ID comes from.
                request.carrier = "1";
                request.termId = SettingsStore.requireInstance().getAffiliateKey();

                // This network call blocks, which is fine because performLogin is called from
                // doInBackground.
                return (ResponseResult) new SubscriptionRequest("https://auth.service.example/login/service/loginMember.php", 1).send(request);
            } else {
                result = new ResponseResult();
                result.success = false;
            }

            // apiResponse still holds "login_failure" here unless the network check replaced it.
            result.message = apiResponse;
            return result;
        }
        default: {
            ResponseResult result;
            NetworkInfo activeNetwork = ((SettingsBlockActivity) activity).connectivityManager.getActiveNetworkInfo();
            String apiResponse = "login_failure";

            if (activeNetwork == null) {
                result = new ResponseResult();
                result.success = false;
                apiResponse = "network_down";
            } else if (!"".equals(loginId) && !"".equals(password)) {
                AccountRequest request = new AccountRequest();
                request.mail = loginId;
                request.password = password;
                request.carrier = "1";
                request.termId = (String) manager;

                return (ResponseResult) new SubscriptionRequest("https://auth.service.example/login/service/loginMember.php", 1).send(request);
            } else {
                result = new ResponseResult();
                result.success = false;
            }

            result.message = apiResponse;
            return result;
        }
        }
    }

    /**
     * Runs on the UI thread after each attempt. The dialog check comes first because onPreExecute
     * skips the dialog when input is empty or there is no network.
     */
    protected final void handleLoginResult(ResponseResult result) {
        switch(mode) {
        case 0:
            if (((DeviceSettingsActivity) activity).progressDialog != null && ((DeviceSettingsActivity) activity).progressDialog.isShowing()) {
                ((DeviceSettingsActivity) activity).progressDialog.dismiss();
            }

            if (result.success) {
                // From Lollipop on, the accessibility service is asked to guard; earlier versions
                // ask AppFilteringService to refresh. Then the settings screen closes.
                if (DeviceUtils.isAtLeastLollipop()) {
                    FSAccessibilityService.requestAccessibilityGuard();
                } else {
                    AppFilteringService.requestRefresh();
                }
                ((DeviceSettingsActivity) activity).finish();
            } else {
                // Starts from the server error text and changes it only for known messages, so a
                // null or unknown message stays a server error. "login_failure" and
                // "invalid_parameter" share the ID error text.
                String errorMessage = ((DeviceSettingsActivity) activity).getString(R.string.admin_login_error_server);

                if (result.message != null) {
                    if (result.message.equals("login_failure") || result.message.equals("invalid_parameter")) {
                        errorMessage = ((DeviceSettingsActivity) activity).getString(R.string.block_adminid_error);
                    } else if (result.message.equals("maintenance")) {
                        errorMessage = ((DeviceSettingsActivity) activity).getString(R.string.admin_login_error_maintenance);
                    } else if (result.message.equals("network_down")) {
                        errorMessage = ((DeviceSettingsActivity) activity).getString(R.string.admin_login_error_network);
                    }
                }

                DeviceSettingsActivity.showErrorDialog((DeviceSettingsActivity) activity, errorMessage);
            }
            return;
        default:
            if (((SettingsBlockActivity) activity).progressDialog != null && ((SettingsBlockActivity) activity).progressDialog.isShowing()) {
                ((SettingsBlockActivity) activity).progressDialog.dismiss();
            }

            if (result.success) {
                if (DeviceUtils.isAtLeastLollipop()) {
                    FSAccessibilityService.requestAccessibilityGuard();
                } else {
                    AppFilteringService.requestRefresh();
                }
                ((SettingsBlockActivity) activity).finish();
            } else {
                // Same message mapping as mode 0, shown through the activity's showAlert instead
                // of the error dialog helper.
                if (result.message != null) {
                    if (result.message.equals("login_failure") || result.message.equals("invalid_parameter")) {
                        ((SettingsBlockActivity) activity).showAlert(((SettingsBlockActivity) activity).getString(R.string.block_adminid_error));
                    } else if (result.message.equals("maintenance")) {
                        ((SettingsBlockActivity) activity).showAlert(((SettingsBlockActivity) activity).getString(R.string.admin_login_error_maintenance));
                    } else if (result.message.equals("network_down")) {
                        ((SettingsBlockActivity) activity).showAlert(((SettingsBlockActivity) activity).getString(R.string.admin_login_error_network));
                    } else {
                        ((SettingsBlockActivity) activity).showAlert(((SettingsBlockActivity) activity).getString(R.string.admin_login_error_server));
                    }
                } else {
                    ((SettingsBlockActivity) activity).showAlert(((SettingsBlockActivity) activity).getString(R.string.admin_login_error_server));
                }
            }
            return;
        }
    }

    /**
     * Sets the dialog to the first value; with the max set to 1, a value of 1 shows it complete.
     * Nothing happens when the dialog is absent or closed.
     */
    protected final void updateProgress(Integer... progress) {
        switch(mode) {
        case 0:
            if (((DeviceSettingsActivity) activity).progressDialog != null && ((DeviceSettingsActivity) activity).progressDialog.isShowing()) {
                ((DeviceSettingsActivity) activity).progressDialog.setProgress(progress[0]);
            }
            return;
        default:
            if (((SettingsBlockActivity) activity).progressDialog != null && ((SettingsBlockActivity) activity).progressDialog.isShowing()) {
                ((SettingsBlockActivity) activity).progressDialog.setProgress(progress[0]);
            }
            return;
        }
    }

    @Override
    protected final void onPreExecute() {
        switch(mode) {
        case 0:
            NetworkInfo activeNetwork = ((ConnectivityManager) manager).getActiveNetworkInfo();
            // Same condition under which performLogin sends a request, so attempts that fail at
            // once show no dialog.
            if (!"".equals(loginId) && !"".equals(password) && activeNetwork != null) {
                ((DeviceSettingsActivity) activity).progressDialog = ProgressDialog.show(
                        ((DeviceSettingsActivity) activity),
                        null,
                        ((DeviceSettingsActivity) activity).getString(R.string.msg_authenticating),
                        false,
                        false);
                ((DeviceSettingsActivity) activity).progressDialog.setMax(1);
            }
            return;
        default:
            NetworkInfo settingsBlockNetwork = ((SettingsBlockActivity) activity).connectivityManager.getActiveNetworkInfo();
            // Mode 1's dialog carries the app name as its title; mode 0's has none.
            if (!"".equals(loginId) && !"".equals(password) && settingsBlockNetwork != null) {
                ((SettingsBlockActivity) activity).progressDialog = ProgressDialog.show(
                        ((SettingsBlockActivity) activity),
                        ((SettingsBlockActivity) activity).getString(R.string.app_name),
                        ((SettingsBlockActivity) activity).getString(R.string.msg_authenticating),
                        false,
                        false);
                ((SettingsBlockActivity) activity).progressDialog.setMax(1);
            }
            return;
        }
    }

    /**
     * Both cases delegate to updateProgress, which picks the activity type by mode.
     */
    @Override
    protected final void onProgressUpdate(Integer... progress) {
        switch(mode) {
        case 0:
            updateProgress(progress);
            return;
        default:
            updateProgress(progress);
            return;
        }
    }
}
