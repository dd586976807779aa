/*
 * Runs subscription and authentication requests off the UI thread and turns each outcome into a
 * dialog or a page load. Mode 0, built with a String payload, checks the subscriber for a term id.
 * On success it opens a portal page, starts a mode-1 task, or confirms registration or withdrawal,
 * depending on that payload. Mode 1, built with an AuthResponse, logs in to get server settings,
 * then fetches all rules from the host those settings name. runRequest returns a status and result
 * pair, its publishProgress steps advance the dialog created in onPreExecute, and onResult
 * dismisses that dialog before choosing what follows.
 */
package com.lanretix.familysmile.mvno;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Pair;
import api.ApiResult;
import app.filter.AuthResponse;
import app.filter.LoginRequest;
import app.filter.LoginSettingsFetcher;
import app.filter.RuleRequest;
import app.filter.ServerSettings;
import app.filter.SettingsFetcher;
import app.filter.SettingsResult;
import app.filter.UrlRequest;
import util.DeviceUtils;

/**
 * The raw AsyncTask type means doInBackground takes and returns Object; the value it returns is
 * always a Pair built by runRequest.
 */
final class ServiceActionTask extends AsyncTask {

    final MainActivity activity;
    /**
     * Created in onPreExecute, advanced through publishProgress and dismissed at the start of
     * onResult.
     */
    private ProgressDialog progressDialog;
    /**
     * Sent as the affiliate key in both modes and appended to every portal URL.
     */
    String termId;
    /**
     * In mode 0 this is an action keyword String or null; in mode 1 it is the AuthResponse from an
     * earlier mode-0 check.
     */
    Object payload;
    /**
     * 0 selects the subscriber check; every other value runs the login and rules fetch.
     */
    public int mode;

    /**
     * Before showing anything, this resets local state: authentication, web data, telephone
     * filtering flags and allow lists, bookmarks, app settings and preferences. It also disables
     * WebIntentFilterActivity, then shows a non-cancelable dialog whose OK goes to
     * DialogButtonListener with code 1.
     */
    private void showResultDialog(int title, int message) {
        activity.getFamilySmile().resetAuthentication();
        activity.clearWebData();
        Context context = activity.getApplicationContext();
        SharedPreferences.Editor editor = DeviceUtils.getDefaultPreferences(context).edit();
        editor.putBoolean("tel_filtering", false);
        editor.putInt("tel_filtering_un_notify", 0);
        editor.remove("tel_filtering_emergency_call_time");
        // commit writes synchronously, so the cleared filtering flags are stored before the lists
        // and settings below are cleared.
        editor.commit();
        DeviceUtils.clearTelList(context, "tel_always_allow_list");
        DeviceUtils.clearTelList(context, "tel_allow_list");
        MainActivity.resetBookmarks(activity);
        activity.getFamilySmile().clearAllSettings();
        AppPreferences.requireInstance().clearPreferences();
        // DONT_KILL_APP keeps the process alive while the component is disabled.
        activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, WebIntentFilterActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // The data saver receiver and notification are removed only on Nougat and later, and the
        // alarm state ones below only on S and later.
        if (DeviceUtils.isAtLeastNougat()) {
            FamilySmile.unregisterDataSaverReceiver(activity.getApplicationContext());
            NotificationManagerCompat.from(activity).cancel("DATA_SAVER_NOTIFICATION_TAG", 1);
        }
        if (DeviceUtils.isAtLeastS()) {
            FamilySmile.unregisterAlarmStateReceiver(activity.getApplicationContext());
            NotificationManagerCompat.from(activity).cancel("ALARM_STATE_NOTIFICATION_TAG", R.string.alarm_set_notify_message);
        }
        // Kept on the activity as exitDialog rather than as a local.
        activity.exitDialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogButtonListener(this, 1))
                .show();
    }

    /**
     * Runs on the background thread. Mode 0 pairs its status with an AuthResponse. Other modes
     * pair it with a two-slot ApiResult array holding the settings result and then the rules
     * result, and a slot stays null when its step was not reached.
     */
    protected final Pair<ServiceStatus, Object> runRequest() {
        UrlRequest req;
        AuthResponse response;
        String hostname;
        FamilySmile app;
        int mode = this.mode;
        ServiceStatus ret = ServiceStatus.SUCCEEDED;
        ServiceStatus net = ServiceStatus.ERROR_NETWORK;
        switch (mode) {
            case 0:
                // Offline, a blank AuthResponse goes back with ERROR_NETWORK; onResult never reads
                // its fields for that status.
                if (!this.activity.networkConnected)
                    return Pair.create(net, (Object)(new AuthResponse()));

                req = new UrlRequest();
                req.url = this.termId;
                app = this.activity.getFamilySmile();
                response = app.checkSubscriber(req);
                // Any one failed check means ERROR_BILLING, and a subscriber of -1 counts as a
                // failure. Other values, including 10, pass here and are handled in onResult.
                if (!response.succeeded || 200 != response.responseCode || !response.parsed || 0 != response.status || -1 == response.subscriber)
                    ret = ServiceStatus.ERROR_BILLING;
                else
                    publishProgress(new Integer[] { 1 });
                // The single progress step above already fills the mode-0 maximum of 1.
                return Pair.create(ret, (Object)response);

            default:
                ApiResult settingsResult = null;
                ApiResult updaterResult = null;
                app = this.activity.getFamilySmile();
                LoginRequest loginReq = new LoginRequest();
                loginReq.affiliateKey = this.termId;
                // Needs payload to be the AuthResponse from the mode-0 check; its item name,
                // carrier, open id and subscriber code fill the login request.
                response = (AuthResponse) this.payload;
                loginReq.itemName = response.itemName;
                loginReq.carrierId = response.carrier;
                loginReq.openId = response.openId;
                loginReq.subscriberCode = response.subscriberCode;
                // Checked before any request, so both result slots come back null.
                if (!this.activity.networkConnected)
                    return Pair.create(net, (Object)(new ApiResult[] { settingsResult, updaterResult }));

                SettingsFetcher fetcher = new LoginSettingsFetcher();
                loginReq.version = app.getAppVersion();
                SettingsResult settingRet = (SettingsResult)fetcher.send(loginReq);
                settingsResult = settingRet;
                // A 503 on login maps to ERROR_UNDER_MAINTENANCE, and any other failure or non-200
                // code maps to ERROR_LOGIN; in both cases only slot 0 is filled.
                if (!settingRet.succeeded || 200 != settingRet.responseCode) {
                    if (503 == settingRet.responseCode)
                        return Pair.create(ServiceStatus.ERROR_UNDER_MAINTENANCE, (Object)(new ApiResult[] {
                                settingsResult, updaterResult}));

                    ret = ServiceStatus.ERROR_LOGIN;
                    return Pair.create(ret, (Object)(new ApiResult[] { settingsResult, updaterResult }));
                }
                // First of two steps toward the mode-1 maximum of 2.
                publishProgress(new Integer[] { 1 });
                RuleRequest rulesReq = new RuleRequest();
                rulesReq.affiliateKey = this.termId;
                rulesReq.preset = response.rule;
                // The subscriber number is sent as text, so subscriber 3 becomes "3".
                rulesReq.membership = String.valueOf(response.subscriber);
                // Connectivity is checked again between the two requests; here only the settings
                // slot is filled.
                if (!this.activity.networkConnected)
                    return Pair.create(net, (Object)(new ApiResult[] { settingsResult, updaterResult }));

                // The rules host is taken from the ServerSettings carried in the login result's
                // request field, so the rules fetch must follow a successful login.
                ServerSettings serverSettings = (ServerSettings)settingRet.request;
                hostname = serverSettings.vegaHost;

                ApiResult rulesRet = app.fetchAllRules(rulesReq, hostname);
                updaterResult = rulesRet;
                // Failures map the same way as for login: a 503 gives ERROR_UNDER_MAINTENANCE and
                // anything else gives ERROR_MANAGEMENT.
                if (!rulesRet.succeeded || !(200 == rulesRet.responseCode)) {
                    if (503 == rulesRet.responseCode) {
                        return Pair.create(ServiceStatus.ERROR_UNDER_MAINTENANCE, (Object)(new ApiResult[] {
                                settingsResult, updaterResult}));
                    }
                    ret = ServiceStatus.ERROR_MANAGEMENT;
                    return Pair.create(ret, (Object)(new ApiResult[] { settingsResult, updaterResult }));
                }
                // Reaches the maximum of 2, so the dialog shows completion just before onResult
                // dismisses it.
                publishProgress(new Integer[] { 2 });
                return Pair.create(ret, (Object)(new ApiResult[] { settingsResult, updaterResult }));
        }
    }

    /**
     * Mode 0; the String is the action keyword that onResult switches on, or null.
     */
    public ServiceActionTask(MainActivity mainActivity, String termId, String string) {
        this(mainActivity, termId, (Object)string, 0);
    }

    /**
     * Mode 1; the response must come from a successful mode-0 check.
     */
    public ServiceActionTask(MainActivity mainActivity, String termId, AuthResponse response) {
        this(mainActivity, termId, (Object)response, 1);
    }

    /**
     * Any mode other than 0 behaves exactly like mode 1.
     */
    public ServiceActionTask(MainActivity activity, String termId, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.termId = termId;
        this.payload = payload;
    }

    @Override
    protected final Object doInBackground(Object[] objectArray) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                return runRequest();
            default:
                return this.runRequest();
        }
    }

    /**
     * Runs on the UI thread through onPostExecute.
     */
    protected final void onResult(Pair<ServiceStatus, Object> pair) {
        AlertDialog.Builder builder;
        DialogInterface.OnClickListener listener;
        AlertDialog.Builder builder2;
        String message;
        int mode = this.mode;
        AlertDialog.Builder builder3 = null;
        switch (mode) {
            case 0:

                // The progress dialog is closed before any follow-up dialog or page is shown.
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                AuthResponse authResponse = (AuthResponse)pair.second;
                switch ((ServiceStatus)pair.first) {
                    case SUCCEEDED:
                        // With no payload, subscriber 10 opens the temporary password input
                        // page. Any other status clears the tabs and starts login.
                        if (this.payload == null) {

                            if (10 == authResponse.subscriber) {
                                // With termId "T1" and templic enabled, the URL ends with
                                // "?term_id=T1&usetemplic=1".
                                String url = "https://filter-portal.example/login/mobile/temporaryPasswordInput.php?term_id=" + this.termId;
                                if (SettingsStore.requireInstance().getUseTemplic()) {
                                    url = url + "&usetemplic=1";
                                }
                                this.activity.openHomeUrl(url, false);
                                return;
                            }
                            // The mode-1 task started below shows the authentication result in its
                            // own onResult default branch.
                            this.activity.tabs.closeAll();
                            this.activity.syncTabBar();
                            SettingsStore.requireInstance().setSubscriber(String.valueOf(authResponse.subscriber));
                            new ServiceActionTask(this.activity, this.termId, authResponse).execute(new Void[0]);
                            return;
                        } else if (((String)this.payload).equals("regist_start")) {
                            if (10 == authResponse.subscriber) {
                                this.showResultDialog(R.string.subscribe_msg_title_unreg, R.string.subscribe_msg_already_unreg);
                                return;
                            }
                            // Credentials are applied only when the response carries a non-empty
                            // fsId.
                            if (!authResponse.fsId.equals("")) {
                                this.activity.getFamilySmile().applyCredentials(authResponse.fsId, this.termId);
                            }
                            String url = "https://filter-portal.example/login/mobile/temporaryPasswordInquiry.php?term_id=" + this.termId;
                            if (SettingsStore.requireInstance().getUseTemplic()) {
                                url = url + "&usetemplic=1";
                            }

                            // With tabs open, the page loads into the current tab and the tab bar
                            // is refreshed; with none, it loads as if from an incoming intent.
                            if (this.activity.tabs.getCount() != 0) {
                                MainActivity.loadUrlSilently(this.activity, url);
                                this.activity.refreshTabUi();
                                return;
                            }
                            MainActivity.loadUrlFromIntent(this.activity, url, false);
                            return;
                        } else if (((String)this.payload).equals("regist_finish")) {
                            // The credentials are applied before the dialog, so they are kept even
                            // if the dialog is never acknowledged.
                            this.activity.getFamilySmile().applyCredentials(authResponse.fsId, this.termId);
                            // This branch and the next only set listener and builder2 and then
                            // meet at the shared setPositiveButton step after the if chain.
                            listener = new ResetDialogListener(this, 0);
                            builder2 = new AlertDialog.Builder(this.activity).setCancelable(false)
                                    .setTitle(R.string.subscribe_msg_title_regist_succeeded)
                                    .setMessage(R.string.subscribe_msg_regist_succeeded);
                        } else if (((String)this.payload).equals("regist_finish_update")) {
                            // Besides the credentials, this stores the term id as affiliate key,
                            // disables templic and asks AuthenticationService for "get_all_rule"
                            // before confirming.
                            this.activity.getFamilySmile().applyCredentials(authResponse.fsId, this.termId);
                            SettingsStore.requireInstance().setAffiliateKey(this.termId);
                            SettingsStore.requireInstance().disableTemplic();
                            Intent intent = new Intent(this.activity, AuthenticationService.class);
                            intent.setAction("get_all_rule");
                            this.activity.startService(intent);
                            listener = new HomeOrBackListener(this, 0);
                            builder2 = new AlertDialog.Builder(this.activity).setCancelable(false)
                                    .setTitle(R.string.subscribe_msg_title_regist_succeeded)
                                    .setMessage(R.string.subscribe_msg_regist_succeeded);
                        } else {
                            if (((String)this.payload).equals("unreg_start")) {
                                if (10 == authResponse.subscriber) {
                                    this.showResultDialog(R.string.subscribe_msg_title_unreg, R.string.subscribe_msg_already_unreg);
                                    return;
                                }
                                String url = "https://filter-portal.example/login/mobile/withdrawalEntry.php?term_id=" + this.termId;
                                if (this.activity.tabs.getCount() != 0) {
                                    MainActivity.loadUrlSilently(this.activity, url);
                                    this.activity.refreshTabUi();
                                    return;
                                }
                                MainActivity.loadUrlFromIntent(this.activity, url, false);
                                return;
                            }
                            // Any other payload string ends the task with no dialog.
                            if (!((String)this.payload).equals("unreg_finish")) {
                                return;
                            }
                            this.showResultDialog(R.string.subscribe_msg_title_unreg_succeeded, R.string.subscribe_msg_unreg_succeeded);
                            return;
                        }
                        builder = builder2.setPositiveButton(android.R.string.ok, listener);
                        break;
                    case ERROR_BILLING:
                        // Billing failures are cancelable and offer a retry: yes goes to
                        // ResetDialogListener with code 1, and no goes to DialogButtonListener
                        // with code 0.
                        builder = new AlertDialog.Builder(this.activity).setCancelable(true).setTitle(R.string.subscribe_msg_title_failed).setMessage(this.activity.getString(R.string.subscribe_cfm_failed_retry)).setPositiveButton(android.R.string.yes, new ResetDialogListener(this, 1)).setNegativeButton(android.R.string.no, new DialogButtonListener(this, 0));
                        break;
                    case ERROR_NETWORK:
                        listener = new HomeOrBackListener(this, 1);
                        builder2 = new AlertDialog.Builder(this.activity).setCancelable(true)
                                .setTitle(R.string.subscribe_msg_title_failed)
                                .setMessage(this.activity.getString(R.string.subscribe_msg_failed_network));
                        builder = builder2.setPositiveButton(android.R.string.ok, listener);
                        break;
                    // In mode 0 runRequest only yields SUCCEEDED, ERROR_BILLING or ERROR_NETWORK,
                    // so this case is not reached from it.
                    default:
                        return;
                }

                builder.show();
                return;

            default:

                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                // Enum constants are single instances, so the == comparison below is enough.
                Object first = (ServiceStatus)pair.first;
                if (ServiceStatus.SUCCEEDED == first) {
                    // On success both slots are filled, with slot 0 the login result and slot 1
                    // the rules result. Both are cast to SettingsResult.
                    Object[] objectArray = (ApiResult[])pair.second;
                    SettingsResult settingsResult = (SettingsResult)objectArray[0];
                    SettingsResult rulesResult = (SettingsResult)objectArray[1];
                    // The dialog is kept as the activity's pauseDialog, and its OK hands both
                    // results to SslCancelOrSetupListener.
                    this.activity.pauseDialog = new AlertDialog.Builder(this.activity).setCancelable(false).setTitle(R.string.auth_msg_title_succeeded).setMessage(R.string.auth_msg_succeeded).setPositiveButton(android.R.string.ok, new SslCancelOrSetupListener(this, settingsResult, rulesResult, 1)).show();
                    return;
                } else {
                    // Login and management failures offer a yes/no retry; network and maintenance
                    // failures get a single OK that goes to MoveToBackDialogListener.
                    int offerRetry;
                    switch ((ServiceStatus)pair.first) {
                        case ERROR_NETWORK:
                            message = this.activity.getString(R.string.auth_msg_failed_network);
                            offerRetry = 0;
                            break;
                        case ERROR_UNDER_MAINTENANCE:
                            message = this.activity.getString(R.string.auth_msg_failed_maintenance);
                            offerRetry = 0;
                            break;
                        case ERROR_LOGIN:
                            message = this.activity.getString(R.string.auth_cfm_failed_login);
                            offerRetry = 1;
                            break;
                        case ERROR_MANAGEMENT:
                            message = this.activity.getString(R.string.auth_cfm_failed_management);
                            offerRetry = 1;
                            break;
                        // runRequest outside mode 0 yields only the four failures above or
                        // SUCCEEDED, which is handled earlier, so this is not reached from it.
                        default:
                            message = "";
                            offerRetry = 0;
                            break;
                    }
                    if (offerRetry != 0) {
                        builder3 = new AlertDialog.Builder(this.activity).setCancelable(true).setTitle(R.string.auth_msg_title_failed).setMessage(message).setPositiveButton(android.R.string.yes, new PositiveClickListener(this, 1)).setNegativeButton(android.R.string.no, new DialogClickListener(this, 3));
                        builder3.show();
                    } else {
                        builder3 = new AlertDialog.Builder(this.activity).setCancelable(true).setTitle(R.string.auth_msg_title_failed).setMessage(message).setPositiveButton(android.R.string.ok, new MoveToBackDialogListener(this, 2));
                        builder3.show();
                    }
                }
                return;

        }
    }

    /**
     * Both branches pick the same dialog; the value is the step reached, 1 of 1 in mode 0, or 1
     * and then 2 of 2 in mode 1.
     */
    protected final void updateProgress(Integer ... integerArray) {
        Dialog dialog;
        switch (this.mode) {
            case 0:
                dialog = this.progressDialog;
                break;
            default:
                dialog = this.progressDialog;
                break;
        }
        // Updates are skipped once the dialog is gone or no longer showing.
        if (dialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.setProgress(integerArray[0].intValue());
        }
    }

    @Override
    protected final void onPostExecute(Object object) {
        switch (this.mode) {
            case 0:
                Pair pair = (Pair)object;
                this.onResult(pair);
                return;
            default:
                Pair result = (Pair)object;
                this.onResult(result);
                return;
        }
    }

    @Override
    protected final void onPreExecute() {
        switch (this.mode) {
            case 0:
                this.progressDialog = ProgressDialog.show(this.activity, this.activity.getString(R.string.app_name), this.activity.getString(R.string.msg_subscribing), false, false);
                this.progressDialog.setMax(1);
                return;
            default:
                this.progressDialog = ProgressDialog.show(this.activity, this.activity.getString(R.string.app_name), this.activity.getString(R.string.msg_authenticating), false, false);
                this.progressDialog.setMax(2);
                return;
        }
    }

    @Override
    protected final void onProgressUpdate(Object[] objectArray) {
        Integer[] n = null;
        switch (this.mode) {
            case 0:
                n = (Integer[])objectArray;
                break;
            default:
                n = (Integer[])objectArray;
                break;
        }
        this.updateProgress(n);
    }
}
