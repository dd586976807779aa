/*
 * Handles Firebase data messages that tell the device to pull new filtering settings from the
 * server. The "message" value picks one of five commands: getAllRule, getApp, getUrl and
 * getSchedule fetch settings for the affiliate key and subscriber held in SettingsStore and hand
 * them to the FamilySmile application, while sendApp uploads the installed-app list. After a
 * successful fetch, getAllRule, getApp and getSchedule start the filtering services, and
 * getAllRule and getSchedule then call refreshSchedule. onDeletedMessages starts token
 * registration again when Firebase has dropped pending messages.
 */
package com.lanretix.familysmile.mvno;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.filter.AppListRequest;
import app.filter.GetAllRuleClient;
import app.filter.RequestTarget;
import app.filter.RuleRequest;
import app.filter.ServiceNameRequest;
import app.filter.SettingsFetcher;
import app.filter.SettingsResult;
import app.filter.XmlRequestTask;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;
import com.lanretix.familysmile.mvno.appwatch.FSAccessibilityService;
import util.DeviceUtils;

import java.util.Map;

public class FSPushNotificationService extends FirebaseMessagingService {
    @Override
    public final void onMessageReceived(RemoteMessage message) {

        // 受け取ったプッシュ通知からデータを取得する。
        Map<String, String> data = message.getData();
        // An empty data map ends handling here; size is never negative, so this only catches size
        // 0.
        if (0 >= data.size()) {
            return;
        }

        // メッセージを取得する。
        String msg = data.get("message");
        // A missing or empty message value also ends handling, before the application object is
        // touched.
        if (msg == null || msg.equals("")) {
            return;
        }

        // The cast requires the application class to be FamilySmile; any other class throws
        // ClassCastException here for every message that has a command.
        FamilySmile app = (FamilySmile)getApplicationContext();
        if ("getAllRule".equals(msg)) {
            RuleRequest request = new RuleRequest();
            // Key and subscriber are read from the SettingsStore singleton on each message, so the
            // values sent are the ones stored at that moment.
            request.affiliateKey = SettingsStore.requireInstance().getAffiliateKey();
            request.subscriber = SettingsStore.requireInstance().getSubscriber();

            // fetchAllRules sends the request to the stored server URL; on success,
            // result.requests carries the list of settings passed to applyRules.
            SettingsResult result = app.fetchAllRules(request, SettingsStore.requireInstance().getServerUrl());
            // Any failure or a non-200 status keeps the stored rules, starts no service and skips
            // refreshSchedule.
            if (!result.succeeded || (200 != result.responseCode)) {
                return;
            }

            app.applyRules(result.requests);

            // Services are started directly when isAtLeastOreo is false or isAtLeastTiramisu is
            // true. In the range between, a single AnshinFilterForegroundService is started in the
            // foreground, and the choice of work travels in its flags and extras.
            if (!DeviceUtils.isAtLeastOreo() || DeviceUtils.isAtLeastTiramisu()) {
                // Any Throwable ends the whole block, so if the first startService throws, the
                // accessibility service is not started either.
                try {
                    Intent intent = new Intent(app, AppFilteringService.class);
                    intent.setFlags(1);
                    intent.addFlags(64);
                    this.startService(intent);

                    // FSAccessibilityService is only started when isAtLeastLollipop is true.
                    if (DeviceUtils.isAtLeastLollipop()) {
                        intent = new Intent(app, FSAccessibilityService.class);
                        intent.setFlags(1);
                        this.startService(intent);
                    }
                } catch (Throwable e) {
                    // サービスの起動に失敗しても無視します。
                }
            } else {
                // The foreground path is skipped while the key is missing, a check the direct path
                // does not make; startForegroundService sits outside any try, so its exceptions
                // reach the caller.
                if (!SettingsStore.requireInstance().isKeyMissing()) {
                    Intent intent = new Intent(app, AnshinFilterForegroundService.class);
                    intent.addFlags(2);
                    // getAllRule and getSchedule send appFlags 65 with an accessibilityFlag of 1,
                    // while getApp sends appFlags 1 and no accessibilityFlag.
                    intent.putExtra("appFlags", 65);
                    intent.addFlags(4);
                    intent.putExtra("accessibilityFlag", 1);
                    this.startForegroundService(intent);
                }
            }
        } else if ("getApp".equals(msg)) {
            ServiceNameRequest request = new ServiceNameRequest();
            request.affiliateKey = SettingsStore.requireInstance().getAffiliateKey();
            // Each single-target command posts to its own endpoint under the stored server URL,
            // tagged with the matching RequestTarget.
            SettingsFetcher task = new GetAllRuleClient(SettingsStore.requireInstance().getServerUrl() + "/manage/service/getApp.php", RequestTarget.APP);
            SharedPreferences prefs = DeviceUtils.getPreferences(app.getApplicationContext(), "SHARED_PREFS_APP_SETTINGS");
            // The hash last stored for this target in its own preferences file is sent with the
            // request, or an empty string when none has been stored.
            request.hash = prefs.getString("Hash", "");
            request.subscriber = SettingsStore.requireInstance().getSubscriber();

            // The value send returns is cast to SettingsResult; result.request holds the one
            // setting that applyRule stores.
            SettingsResult result = (SettingsResult)task.send(request);
            if (!result.succeeded || (200 != result.responseCode)) {
                return;
            }

            // applyRule stores the single result, where getAllRule uses applyRules for a list.
            app.applyRule(result.request);

            if (!DeviceUtils.isAtLeastOreo() || DeviceUtils.isAtLeastTiramisu()) {
                try {
                    Intent intent = new Intent(app, AppFilteringService.class);
                    intent.setFlags(1);
                    this.startService(intent);

                    if (DeviceUtils.isAtLeastLollipop()) {
                        intent = new Intent(app, FSAccessibilityService.class);
                        this.startService(intent);
                    }
                } catch (Throwable e) {
                    // サービスの起動に失敗しても無視します。
                }
            } else {
                if (!SettingsStore.requireInstance().isKeyMissing()) {
                    Intent intent = new Intent(app, AnshinFilterForegroundService.class);
                    intent.addFlags(2);
                    intent.putExtra("appFlags", 1);
                    intent.addFlags(4);
                    this.startForegroundService(intent);
                }
            }
            // Returns before refreshSchedule, which only getAllRule and getSchedule reach.
            return;
        } else if ("getUrl".equals(msg)) {
            // getUrl only stores the fetched rule: it starts no service and does not refresh the
            // schedule.
            ServiceNameRequest request = new ServiceNameRequest();
            request.affiliateKey = SettingsStore.requireInstance().getAffiliateKey();
            SettingsFetcher task = new GetAllRuleClient(SettingsStore.requireInstance().getServerUrl() + "/manage/service/getUrl.php", RequestTarget.URL);
            SharedPreferences prefs = DeviceUtils.getPreferences(app.getApplicationContext(), "SHARED_PREFS_URL_SETTINGS");
            request.hash = prefs.getString("Hash", "");
            request.subscriber = SettingsStore.requireInstance().getSubscriber();

            SettingsResult result = (SettingsResult)task.send(request);
            if (!result.succeeded || (200 != result.responseCode)) {
                return;
            }

            app.applyRule(result.request);
            return;
        } else if ("getSchedule".equals(msg)) {
            ServiceNameRequest request = new ServiceNameRequest();
            request.affiliateKey = SettingsStore.requireInstance().getAffiliateKey();
            // getSchedule follows the same hash-and-send steps as getApp, then repeats the
            // getAllRule service start and reaches refreshSchedule.
            SettingsFetcher task = new GetAllRuleClient(SettingsStore.requireInstance().getServerUrl() + "/manage/service/getSchedule.php", RequestTarget.SCHEDULE);
            SharedPreferences prefs = DeviceUtils.getPreferences(app.getApplicationContext(), "SHARED_PREFS_SCHEDULE_SETTINGS");
            request.hash = prefs.getString("Hash", "");
            request.subscriber = SettingsStore.requireInstance().getSubscriber();

            SettingsResult result = (SettingsResult)task.send(request);
            if (!result.succeeded || (200 != result.responseCode)) {
                return;
            }

            app.applyRule(result.request);

            if (!DeviceUtils.isAtLeastOreo() || DeviceUtils.isAtLeastTiramisu()) {
                try {
                    Intent intent = new Intent(app, AppFilteringService.class);
                    intent.setFlags(1);
                    intent.addFlags(64);
                    this.startService(intent);

                    if (DeviceUtils.isAtLeastLollipop()) {
                        intent = new Intent(app, FSAccessibilityService.class);
                        intent.setFlags(1);
                        this.startService(intent);
                    }
                } catch (Throwable e) {
                    // サービスの起動に失敗しても無視します。
                }
            } else {
                if (!SettingsStore.requireInstance().isKeyMissing()) {
                    Intent intent = new Intent(app, AnshinFilterForegroundService.class);
                    intent.addFlags(2);
                    intent.putExtra("appFlags", 65);
                    intent.addFlags(4);
                    intent.putExtra("accessibilityFlag", 1);
                    this.startForegroundService(intent);
                }
            }
        } else if ("sendApp".equals(msg)) {
            // sendApp uploads instead of fetching: the list from getInstalledApps is posted, and
            // the value send returns is not examined.
            AppListRequest request = new AppListRequest();
            request.affiliateKey = SettingsStore.requireInstance().getAffiliateKey();
            XmlRequestTask task = new XmlRequestTask(SettingsStore.requireInstance().getServerUrl() + "/manage/service/sendApp.php", RequestTarget.APP);
            request.subscriber = SettingsStore.requireInstance().getSubscriber();
            request.apps = app.getInstalledApps();
            task.send(request);
            return;
        } else {
            // Unknown commands are only logged, with the message text following the label without
            // a separator.
            Log.i("NS_FamilySmile", "Unknown Message received" + msg);
            return;
        }

        // Runs last, after the settings are stored and the service starts have been requested.
        app.refreshSchedule();
    }

    /**
     * Firebase calls this when pending messages were dropped, so their commands never arrived;
     * nothing is started while the key is missing.
     */
    @Override
    public final void onDeletedMessages() {
        if (SettingsStore.requireInstance().isKeyMissing()) {
            return;
        }

        // Uses the same version split as above: RegistrationIntentService is started directly, or
        // AnshinFilterForegroundService with flag 32 in the middle range. Only the direct start is
        // wrapped in a try.
        if (!DeviceUtils.isAtLeastOreo() || DeviceUtils.isAtLeastTiramisu()) {
            try {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                this.startService(intent);
            } catch (Throwable ignore) {
                // サービスの起動に失敗しても無視します。
            }
        } else {
            Intent intent = new Intent(this, AnshinFilterForegroundService.class);
            intent.addFlags(32);
            this.startForegroundService(intent);
        }
    }
}
