/*
 * Android Application subclass that holds the process-wide state of a filtering browser: license
 * state, the URL filter configuration, schedule settings, the block-page URLs and a server clock
 * offset. onCreate moves preference groups to device-protected storage once, restores the license
 * state, builds the FilterSettingsChecker, starts the filtering services and guide notifications,
 * and then starts either authentication or a billing check. Rules fetched by fetchAllRules flow
 * through applySettings or applyState into applyRule, which updates the in-memory FilterConfig and
 * ScheduleSettings and writes them to the same SharedPreferences groups that loadUrlSettings and
 * loadScheduleSettings read back. checkUrl judges URLs against that configuration while holding
 * the instance lock, and the static block-page URLs rebuilt by applyState and updateBlockUrls are
 * what the static URL predicates compare against.
 */
package com.lanretix.familysmile.mvno;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.ViewConfiguration;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;

import app.filter.AuthResponse;
import app.filter.FilterConfig;
import app.filter.FilterPreset;
import app.filter.FilterSettingsChecker;
import app.filter.GetAllRuleClient;
import app.filter.RuleRequest;
import app.filter.ScheduleSettings;
import app.filter.SettingsFetcher;
import app.filter.SettingsResult;
import app.filter.SubscriptionRequest;
import app.filter.UrlRequest;
import core.AppRule;
import core.FilterAction;
import core.FilterDecision;
import schedule.ScheduleBlockManager;
import util.DeviceUtils;

import com.lanretix.familysmile.mvno.appwatch.AlarmSetGuideActivity;
import com.lanretix.familysmile.mvno.appwatch.AlarmStateReceiver;
import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;
import com.lanretix.familysmile.mvno.appwatch.DataSaverGuideActivity;
import com.lanretix.familysmile.mvno.appwatch.FSAccessibilityService;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * FamilySmileのアプリケーション状態を担うapplicationクラス.
 */
public class FamilySmile extends Application {
    private static final String TAG = "NS_FamilySmile";

    /**
     * Differs from every license value this class assigns or returns, which are 1 to 4.
     */
    public static final int UNSET_STATE = 0;

    static int runMode;

    public CredentialCache credentialCache = new CredentialCache();

    // フィルタリング設定取得完了フラグ
    public boolean filterReady = false;

    // true の場合、設定適用後にブロック状態の通知を行う
    public boolean screenCheckPending = false;

    /**
     * Set by markSessionStarted or setSessionStarted, and reset to false by applyState each time a
     * state is applied.
     */
    private boolean sessionStarted;

    /**
     * Raised by onBillingSucceeded and read and lowered through isAuthPending and
     * clearAuthPending; this class never sets it otherwise.
     */
    private boolean pendingAuth;

    /**
     * hasWebScheme compares these against a lowercased URL, so each entry must itself be lowercase
     * and keep its trailing colon.
     */
    private static final String[] webSchemes = new String[] { "http:", "https:", "about:",
            "data:", "javascript:", "file:", "content:" };

    /**
     * getCustomSchemes hands out this same array, so a caller writing into it changes the result
     * for every later caller.
     */
    private static final String[] customSchemes = new String[] { "fsbrowser" };

    /**
     * These three are static so the static predicates such as isBlockedUrl can use them;
     * applyState and updateBlockUrls always rewrite all three together from the stored server URL.
     */
    private static String blockPagePath = "";
    private static String blockvUrl = "";
    private static String errorPageUrl = "";
    /**
     * Guarded by synchronized(this) in getLicenseState, applyState and clearAllSettings. onCreate
     * sets it to 1 by default, 3 is the value getBlockState treats as ACTIVE, and clearAllSettings
     * sets 4. It is persisted by name through LicenseStateNames.
     */
    private int licenseState;
    private ScheduleBlockManager scheduleManager;
    /**
     * Set to "1" by onCreate when the OS release differs from the stored one; fetchAllRules copies
     * it into request.cannotShrink and then resets it to "", so it is sent at most once.
     */
    private String pendingAuthFlag = "";
    private FilterSettingsChecker settingsChecker;
    /**
     * Loaded lazily by loadUrlSettings and then changed in place by applyRule, so settingsChecker
     * and this field keep referring to the same object.
     */
    private FilterConfig filterConfig;
    private ScheduleSettings scheduleSettings;

    private boolean promptShown;

    /**
     * serverTime and serverTimeBase are set together in checkSubscriber; getServerTime needs both
     * to extrapolate the current server time.
     */
    private Date serverTime = null;
    private long serverTimeBase = 0;

    /**
     * Kept as one static instance so registerAlarmStateReceiver can unregister an earlier
     * registration of the same object before registering again.
     */
    private static final AlarmStateReceiver alarmStateReceiver = new AlarmStateReceiver();

    /**
     * 登録サービスの開始.
     */
    final void startRegistration() {
        // From Oreo up to, but not including, Tiramisu this starts the foreground service only
        // when the keys are present, and does nothing otherwise; on other versions it starts
        // RegistrationIntentService.
        if (DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu()) {
            if (!SettingsStore.requireInstance().isKeyMissing()) {
                Intent intent = new Intent(this, AnshinFilterForegroundService.class);
                intent.addFlags(32);
                startForegroundService(intent);
            }
        } else {
            // Any Throwable from starting the service is dropped, so callers such as onCreate
            // carry on regardless.
            try {
                startService(new Intent(this, RegistrationIntentService.class));
            } catch (Throwable e) {
                // Ignore
            }
        }
    }

    /**
     * Webスキームで始まるかの判定.
     *
     * @param url URL
     * @return 判定結果
     */
    static boolean hasWebScheme(String url) {
        if (url == null) {
            return false;
        }

        String lowered = url.toLowerCase();
        for (final String scheme : webSchemes) {
            if (lowered.startsWith(scheme)) {
                return true;
            }
        }
        return false;
    }

    /**
     * カスタムスキームの取得.
     *
     * @return スキーム一覧
     */
    static String[] getCustomSchemes() {
        return customSchemes;
    }

    final boolean isSessionStarted() {
        return sessionStarted;
    }

    final void markSessionStarted() {
        sessionStarted = true;
    }

    /**
     * Unlike markSessionStarted, this can also clear the flag.
     */
    final void setSessionStarted(boolean started) {
        sessionStarted = started;
    }

    /**
     * Settings are still being fetched until applyState has run.
     */
    final boolean isProcessing() {
        // True from beginAuthentication until applyState sets filterReady at its end, including
        // the early return for state 2.
        return !filterReady;
    }

    final void beginAuthentication() {
        filterReady = false;
    }

    /**
     * Records that billing succeeded; the flag stays up until clearAuthPending is called.
     */
    final void onBillingSucceeded() {
        pendingAuth = true;
    }

    public final void beginScheduleCheck() {
    }

    /**
     * Arms the next block-start alarm once the accessibility service has checked the schedule.
     */
    public final void endScheduleCheck() {
        // Relies on scheduleManager, which onCreate creates, so this must not run before onCreate
        // has finished.
        startBlockSchedule();
    }

    public final void beginAccessibilitySwitch() {
    }

    public final void endAccessibilitySwitch() {
    }

    /**
     * The block, blockv and error pages are the app's own pages.
     */
    static boolean isBlockedUrl(String url) {
        // Exact string equality: a block page URL with an added query string or fragment does not
        // match.
        return blockPagePath.equals(url) || blockvUrl.equals(url) || errorPageUrl.equals(url);
    }

    final BlockState getBlockState() {
        // getLicenseState returns 2 when the key is missing, so a missing key always yields
        // INACTIVE regardless of the stored state.
        return getLicenseState() == 3 ? BlockState.ACTIVE : BlockState.INACTIVE;
    }

    final String getRegistrationId() {
        // Returns "" when no registration ID has been stored, which isValidRegistrationId rejects.
        return DeviceUtils.getPreferences(getApplicationContext(), "SHARED_PREFS_REGID")
                .getString("REGID", "");
    }

    static boolean isValidRegistrationId(String regId) {
        return regId != null && regId.length() > 0;
    }

    final void handleUnregistered() {
        // Removes only the REGID key; commit writes synchronously, so getRegistrationId returns ""
        // right after.
        SharedPreferences.Editor editor =
                DeviceUtils.getPreferences(getApplicationContext(), "SHARED_PREFS_REGID").edit();
        editor.remove("REGID");
        editor.commit();
    }

    /**
     * フィルタリング対象URL判定.
     */
    final boolean isFilterableUrl(String url) {
        // isProtectedUrl accepts the filtering-service host and the asset block page, and the
        // equality checks then remove the app's own pages, so once blockPagePath is set the asset
        // block page itself is excluded.
        return isProtectedUrl(url)
                && !blockPagePath.equals(url)
                && !blockvUrl.equals(url)
                && !errorPageUrl.equals(url);
    }

    /**
     * For non-null input isProtectedUrl and isAnshinUrl agree, so this gives the same answer as
     * isFilterableUrl.
     */
    final boolean isFilterableAnshinUrl(String url) {
        return isAnshinUrl(url)
                && !blockPagePath.equals(url)
                && !blockvUrl.equals(url)
                && !errorPageUrl.equals(url);
    }

    /**
     * URLのフィルタリング判定.
     *
     * @param url URL
     * @return 可否と判定内容
     */
    public final Pair checkUrl(String url) {
        // The pair holds Boolean allowed and the FilterDecision. Null or "" gives (FALSE, null);
        // the app's own pages, the filtering-service host, the policy URL and any non-network URL
        // give (TRUE, null); every other URL is judged by settingsChecker.
        Boolean result;
        if (url != null && !"".equals(url)) {
            // URLUtil.isNetworkUrl accepts only http and https, so for example a file: or data:
            // URL skips the checker and is allowed.
            if (!blockPagePath.equals(url)
                    && !blockvUrl.equals(url)
                    && !errorPageUrl.equals(url)
                    && !isProtectedUrl(url)
                    && !isAppPolicyUrl(url)
                    && URLUtil.isNetworkUrl(url)) {
                // The configuration is loaded outside the lock; only attaching it and judging are
                // serialized below.
                if (this.filterConfig == null) {
                    this.filterConfig = this.loadUrlSettings();
                }
                // Holding the instance lock keeps setConfig and judgeUrl paired, and excludes the
                // other synchronized(this) blocks that change licenseState.
                synchronized (this) {
                    this.settingsChecker.setConfig(this.filterConfig);
                    FilterDecision decision = this.settingsChecker.judgeUrl(url);
                    // Only a handled decision whose action is ACCEPT allows the URL; handled with
                    // any other action is blocked.
                    if (decision.handled) {
                        if (FilterAction.ACCEPT != decision.action) {
                            return Pair.create(Boolean.FALSE, decision);
                        }
                        return Pair.create(Boolean.TRUE, decision);
                    }
                    // A decision the checker did not handle is also reported as blocked, with the
                    // decision attached for the caller.
                    return Pair.create(Boolean.FALSE, decision);
                }
            }
            result = Boolean.TRUE;
        } else {
            result = Boolean.FALSE;
        }
        return Pair.create(result, null);
    }

    /**
     * 保護対象URL判定.
     *
     * @param url URL
     * @return 判定結果
     */
    static boolean isProtectedUrl(String url) {
        // Currently gives the same result as isAnshinUrl for every input.
        if (url == null) {
            return false;
        }

        if (isAnshinUrl(url)) {
            return true;
        }

        return false;
    }

    /**
     * フィルタリングサービスのURLかの判定.
     *
     * @param url URL
     * @return 判定結果
     */
    static boolean isAnshinUrl(String url) {
        if (url == null) {
            return false;
        }
        // The host must equal the service host or end with "." plus it, so
        // "xaccess.filter.example" does not match while "a.access.filter.example" does.
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String host = uri.getHost();
            if (host != null && (host.equals("access.filter.example")
                    || host.endsWith(".access.filter.example"))) {
                return true;
            }
        }

        // The bundled block page counts as a service URL even though it has no host.
        if ("file:///android_asset/block/block.html".equals(url)) {
            return true;
        }

        return false;
    }

    /**
     * 共有機能有効判定.
     *
     * @param context コンテキスト
     * @return true: 共有先あり, false: 共有先なし
     */
    static boolean canHandleShare(Context context) {
        // Checks whether any activity can receive a plain-text ACTION_SEND, the same intent shape
        // shareText sends.
        PackageManager manager = context.getPackageManager();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        return manager.resolveActivity(share, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /**
     * アプリ規約を示すURL判定.
     *
     * @param url URL
     * @return true: 規約URL, false: 規約URL以外
     */
    public static boolean isAppPolicyUrl(String url) {
        // Case-insensitive exact match against the https and http forms of one page; a trailing
        // slash, query or fragment makes it fail.
        if (url == null) {
            return false;
        }
        String appPolicyHttpsUrl = "https://www.provider.example/app-policy/android/"
                + "app-policy-abst-SafetyFilter-1.1.html";
        return appPolicyHttpsUrl.toLowerCase().equals(url.toLowerCase())
                || "http://www.provider.example/app-policy/android/app-policy-abst-SafetyFilter-1.1.html"
                .toLowerCase().equals(url.toLowerCase());
    }

    final String getBlockvUrl() {
        return blockvUrl;
    }

    final String getBlockPagePath() {
        return blockPagePath;
    }

    /**
     * サーバー時刻に経過時間を加えた現在時刻.
     * @return サーバー時間
     */
    public final long getServerTime() {
        // Returns 0 until checkSubscriber has parsed a server date. elapsedRealtime is unaffected
        // by changes to the device clock, so for example serverTime 1,000,000 ms with base 5,000
        // and now 8,000 gives 1,003,000.
        if (this.serverTime == null) {
            return 0L;
        } else {
            long current = SystemClock.elapsedRealtime();
            long delta = current - this.serverTimeBase;
            return this.serverTime.getTime() + delta;
        }
    }

    final Boolean isSafeSearchEnabled() {
        // Only mode 1 enables safe search; a null configuration or any other mode gives FALSE.
        FilterConfig config = this.filterConfig;
        if (config != null && config.mode == 1) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    public final void onCreate() {
        // Application生成
        super.onCreate();

        // 初回のみ設定をDevice Protected Storageへ移行する
        if (DeviceUtils.isAtLeastNougat()
                && !DeviceUtils.getPreferences(getApplicationContext(),
                "SHARED_PREFS_NOUGAT_START_FLAG").getBoolean("startFlag", false)) {
            Context context = getApplicationContext();
            Context deContext = createDeviceProtectedStorageContext();
            String src = PreferenceManager.getDefaultSharedPreferencesName(context);
            // The boolean results of the moves are ignored, so the flag below is set even if a
            // move fails and the migration is not retried.
            deContext.moveSharedPreferencesFrom(context, src);
            deContext.moveSharedPreferencesFrom(context,
                    "SHARED_PREFS_URL_SETTINGS");
            deContext.moveSharedPreferencesFrom(context,
                    "SHARED_PREFS_URLS");
            deContext.moveSharedPreferencesFrom(context,
                    "SHARED_PREFS_APP_SETTINGS");
            deContext.moveSharedPreferencesFrom(context,
                    "SHARED_PREFS_APPS");
            deContext.moveSharedPreferencesFrom(context,
                    "SHARED_PREFS_SCHEDULE_SETTINGS");
            deContext.moveSharedPreferencesFrom(context,
                    "SHARED_PREFS_SCHEDULE");
            deContext.moveSharedPreferencesFrom(context,
                    "SHARED_PREFS_REGID");
            deContext.moveSharedPreferencesFrom(context,
                    "SHARED_PREFS_PERMISSION");
            deContext.moveSharedPreferencesFrom(context,
                    "SHARED_PREFS_LICENSE_STATE");

            // 実行済フラグ をセットする
            Context applicationContext = getApplicationContext();
            SharedPreferences prefs;
            if (DeviceUtils.isAtLeastNougat()) {
                Context ctx = applicationContext.createDeviceProtectedStorageContext();
                prefs = ctx.getSharedPreferences(
                        "SHARED_PREFS_NOUGAT_START_FLAG", MODE_PRIVATE);
            } else {
                prefs = applicationContext.getSharedPreferences(
                        "SHARED_PREFS_NOUGAT_START_FLAG", MODE_PRIVATE);
            }
            // The flag is written only after all the moves, so an interruption before this point
            // repeats the migration on the next start.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("startFlag", true);
            editor.commit();
        }

        // Creates both singletons with this context; later code in this class reaches
        // SettingsStore through requireInstance.
        AppPreferences.getInstance(this);
        SettingsStore settingsStore = SettingsStore.getInstance(this);

        if (!DeviceUtils.isAtLeastQ()) {
            // CookieSyncManager is only created below Q.
            CookieSyncManager.createInstance(this);
        }
        try {
            if (!DeviceUtils.isAtLeastLollipop()) {
                CookieManager.getInstance().removeExpiredCookie();
            }
        } catch (Exception ex) {
            // Ignore
        }
        // ライセンス状態
        String savedLicenseState = DeviceUtils.getPreferences(getApplicationContext(),
                "SHARED_PREFS_LICENSE_STATE").getString("License", "UNKNOWN");
        // Defaults to 1; the stored name, or "UNKNOWN" when none is stored, is converted by
        // toState, and a thrown IllegalArgumentException or NullPointerException keeps the default
        // 1.
        licenseState = 1;

        if (!"".equals(savedLicenseState)) {
            try {
                licenseState = LicenseStateNames.toState(savedLicenseState);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        // A nonempty affiliate key promotes the in-memory state to 3 without persisting it; in
        // both branches the block-page URLs are rebuilt because the state is 3.
        if (3 != this.getLicenseState() && !"".equals(settingsStore.getAffiliateKey())) {
            this.licenseState = 3;
            this.updateBlockUrls();
        } else if (3 == this.getLicenseState()) {
            this.updateBlockUrls();
        }

        // filterConfig is normally still null here; the loaded configuration is attached further
        // down with setConfig.
        this.settingsChecker =
                new FilterSettingsChecker(
                        this.filterConfig,
                        settingsStore.getAffiliateKey(),
                        settingsStore.getLicenseKey(),
                        this.getResources());

        // Components, services and guide notifications are only set up when the keys are present.
        if (!SettingsStore.requireInstance().isKeyMissing()) {
            // intent-filterへのComponent有効化
            PackageManager packageManager = getPackageManager();
            // The component is only switched when not already enabled; DONT_KILL_APP keeps this
            // running process alive during the change.
            int currentState = packageManager.getComponentEnabledSetting(
                    new ComponentName(this,
                            WebIntentFilterActivity.class));
            if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED != currentState) {
                // Only on API level 15 is AppFilteringService started here before the component is
                // enabled.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    Intent intent = new Intent(getApplicationContext(),
                            AppFilteringService.class);
                    intent.setFlags(128);

                    startService(intent);
                }
                packageManager.setComponentEnabledSetting(
                        new ComponentName(this,
                                WebIntentFilterActivity.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }

            // The same version split as startRegistration: foreground service from Oreo up to, but
            // not including, Tiramisu, a plain service otherwise, with failures of the latter
            // ignored.
            if (DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu()) {
                // Android Oreo以上 (Android 13未満) の場合はフォアグラウンドサービスで起動する
                if (!SettingsStore.requireInstance().isKeyMissing()) {
                    Intent intent = new Intent(this, AnshinFilterForegroundService.class);
                    intent.addFlags(2);
                    intent.putExtra("appFlags", 4);
                    startForegroundService(intent);
                }
            } else {
                try {
                    Intent intent = new Intent(this, AppFilteringService.class);
                    intent.setFlags(4);
                    startService(intent);
                } catch (Throwable e) {
                    // Ignore
                }
            }

            // Both the notification permission and background data restriction must hold for the
            // data saver guide notification to be posted.
            if (DeviceUtils.isAtLeastNougat()) {
                // 制限されている場合、データセーバー設定ガイド画面に遷移する通知を表示する
                if (DeviceUtils.hasNotificationPermission(getApplicationContext())
                        && DeviceUtils.isBackgroundDataRestricted(getApplicationContext())) {
                    Intent intent = new Intent(this, DataSaverGuideActivity.class);
                    // Android 12 and later require an explicit mutability flag on a PendingIntent,
                    // hence FLAG_IMMUTABLE there and no flags below.
                    PendingIntent pendingIntent =
                            PendingIntent.getActivity(this, 0, intent,
                                    DeviceUtils.isAtLeastS() ? PendingIntent.FLAG_IMMUTABLE : 0);
                    // On Oreo and later a notification needs an existing channel, so the channel
                    // is created before notify; recreating an existing channel is harmless.
                    if (DeviceUtils.isAtLeastOreo()) {
                        String channelId = "DataSaver_Channel";
                        CharSequence name = this.getString(R.string.data_saver_notify_message);
                        NotificationChannel mChannel = new NotificationChannel(channelId, name,
                                NotificationManager.IMPORTANCE_LOW);
                        mChannel.setShowBadge(false);
                        mChannel.enableLights(false);
                        mChannel.enableVibration(false);
                        NotificationManager manager =
                                this.getSystemService(NotificationManager.class);
                        manager.createNotificationChannel(mChannel);
                    }

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this, "DataSaver_Channel")
                                    .setSmallIcon(R.drawable.ic_stat_notify)
                                    .setContentTitle(getString(R.string.app_name))
                                    .setContentText(getString(R.string.data_saver_notify_message))
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent);

                    NotificationManagerCompat notificationManager =
                            NotificationManagerCompat.from(this);
                    // A fixed tag and ID mean repeated launches replace the same notification
                    // instead of stacking new ones.
                    notificationManager.notify("DATA_SAVER_NOTIFICATION_TAG",
                            1,
                            mBuilder.build());
                }

                // データセーバーを検知する
                registerDataSaverReceiver(getApplicationContext());
            }

            // Shows the alarm guide notification when exact alarms are not permitted, then listens
            // for changes of that permission.
            if (DeviceUtils.isAtLeastS()) {
                // 正確なアラームが許可されていない場合、アラーム設定ガイド画面に遷移する通知を表示する
                if (DeviceUtils.hasNotificationPermission(getApplicationContext())
                        && !DeviceUtils.canScheduleExactAlarms(this)) {
                    Intent intent = new Intent(this, AlarmSetGuideActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            this,
                            0,
                            intent,
                            PendingIntent.FLAG_IMMUTABLE);

                    String channelId = "AlarmState_Channel";
                    CharSequence name = this.getString(R.string.alarm_set_notify_message);
                    NotificationChannel mChannel = new NotificationChannel(
                            channelId, name, NotificationManager.IMPORTANCE_LOW);
                    mChannel.setShowBadge(false);
                    mChannel.enableLights(false);
                    mChannel.enableVibration(false);
                    NotificationManager manager =
                            this.getSystemService(NotificationManager.class);
                    manager.createNotificationChannel(mChannel);

                    String message = this.getString(R.string.alarm_set_notify_message);
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this,
                                    "AlarmState_Channel")
                                    .setSmallIcon(R.drawable.ic_stat_notify)
                                    .setContentTitle(this.getString(R.string.app_name))
                                    .setContentText(message)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent);

                    NotificationManagerCompat notificationManager =
                            NotificationManagerCompat.from(this);
                    // The notification ID is the message's resource ID, paired with its own tag.
                    notificationManager.notify("ALARM_STATE_NOTIFICATION_TAG",
                            R.string.alarm_set_notify_message,
                            mBuilder.build());
                }

                // アラームの権限状態を検知する
                registerAlarmStateReceiver(getApplicationContext());
            }
        }

        // Loads the stored URL settings and attaches them to the checker so checkUrl has a
        // configuration from the start.
        if (this.filterConfig == null) {
            this.filterConfig = this.loadUrlSettings();
        }
        this.settingsChecker.setConfig(this.filterConfig);

        if (this.scheduleSettings == null) {
            this.scheduleSettings = this.loadScheduleSettings();
        }

        // OSのバージョンが変わっていたら認証を、そうでなければ課金確認を行う
        boolean isRce = false;
        // An empty stored version, as on first run or after clearAllSettings clears this group,
        // counts as unchanged; for example stored "12" against current "13" sets pendingAuthFlag
        // and starts authentication.
        String sdkVersion = DeviceUtils.getPreferences(getApplicationContext(),
                "SHARED_PREFS_PERMISSION").
                getString("version", "");
        String sentSdkVersion = android.os.Build.VERSION.RELEASE;
        if (!sdkVersion.equals("") && !sdkVersion.equals(sentSdkVersion)) {
            isRce = true;
        }

        if (isRce) {
            this.pendingAuthFlag = "1";
            boolean successAuth = ServiceLauncher.initInstance(this).startService();
            if (!successAuth) {
                Log.w(TAG, "Unable to start authentication.");
            }
        } else {
            boolean successBilling = ServiceLauncher.initInstance(this).startBilling();
            if (!successBilling) {
                Log.w(TAG, "Unable to start billing check.");
            }
        }
        // The current release is stored only after the choice above, so the next start compares
        // against this run's version.
        startRegistration();
        SharedPreferences.Editor permissionEditor = DeviceUtils.getPreferences(
                getApplicationContext(), "SHARED_PREFS_PERMISSION").edit();
        permissionEditor.putString("version", android.os.Build.VERSION.RELEASE);
        permissionEditor.commit();

        // Created only here; notifyBlockState, restartBlockSchedule, refreshSchedule,
        // startBlockSchedule, getBrowserBlockPeriod and clearAllSettings use it without a null
        // check.
        this.scheduleManager = new ScheduleBlockManager(getApplicationContext());

        if (!DeviceUtils.isAtLeastQ()) {
            // Below Q, reflection sets the private static sHasPermanentMenuKey field to false; any
            // failure is ignored and the device's own value stays.
            try {
                // メニューキーを持たない端末として扱う
                ViewConfiguration config = ViewConfiguration.get(this);
                Field sHasPermanentMenuKeyField =
                        ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (sHasPermanentMenuKeyField != null) {
                    sHasPermanentMenuKeyField.setAccessible(true);
                    sHasPermanentMenuKeyField.setBoolean(config, false);
                }
            } catch (Exception e) {
                // 失敗した場合は、操作を行わない
            }
        }
        // 画面ロック解除を受け取るレシーバーを登録する
        UserPresentReceiver receiver = new UserPresentReceiver();
        // From Tiramisu on, an explicit export flag is passed: the user-present receiver is
        // exported and the package receiver is not.
        if (DeviceUtils.isAtLeastTiramisu()) {
            this.registerReceiver(receiver, new IntentFilter(
                    Intent.ACTION_USER_PRESENT), Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(receiver, new IntentFilter(
                    Intent.ACTION_USER_PRESENT));
        }
        //アプリのインストールを受け取るリスナーを設定する
        AppInstallReceiver appReceiver = new AppInstallReceiver();
        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        appFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        appFilter.addDataScheme("package");
        if (DeviceUtils.isAtLeastTiramisu()) {
            this.registerReceiver(appReceiver, appFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(appReceiver, appFilter);
        }
    }

    /**
     * Reuses the existing object and overwrites its fields; profileName is read from the "Hash"
     * key, and weeks absent from the preferences keep whatever list the object already held.
     */
    private ScheduleSettings loadScheduleSettings() {
        if (this.scheduleSettings == null) {
            this.scheduleSettings = new ScheduleSettings();
        }

        SharedPreferences prefs = DeviceUtils.getPreferences(
                getApplicationContext(), "SHARED_PREFS_SCHEDULE_SETTINGS");
        this.scheduleSettings.profileName = prefs.getString("Hash", "");
        this.scheduleSettings.password = prefs.getString("Password", "");

        Map<String, ?> pairs = DeviceUtils.getPreferences(
                getApplicationContext(), "SHARED_PREFS_SCHEDULE").getAll();
        Integer week;
        if (pairs.size() >= 0) {
            // Each stored entry is tested against all seven weekday keys (0 to 6) for both
            // prefixes; keys matching none of them are ignored.
            for (Map.Entry<String, ?> pair : pairs.entrySet()) {
                for (week = 0; week < 7; week++) {
                    String browserPair = "browser_block_week_" + week;
                    String appliPair = "appli_block_week_" + week;
                    // キーが曜日、値がカンマ区切りの時間帯
                    if (pair.getKey().equals(browserPair) || pair.getKey().equals(appliPair)) {
                        // For example "1,2,x" yields [1, 2] because unparsable tokens are dropped,
                        // and "" splits to [""], which yields an empty list.
                        List<String> termList = new ArrayList<>(
                                Arrays.asList(((String) pair.getValue()).split(",")));
                        List<Integer> terms = new ArrayList<>();
                        for (String term : termList) {
                            try {
                                terms.add(Integer.parseInt(term));
                            } catch (Exception e) {
                            }
                        }
                        if (pair.getKey().equals(browserPair)) {
                            this.scheduleSettings.browserSchedule.put(week, terms);
                        } else if (pair.getKey().equals(appliPair)) {
                            this.scheduleSettings.appSchedule.put(week, terms);
                        }
                    }
                }
            }
        }
        return this.scheduleSettings;
    }

    /**
     * Reuses the existing object; stored URL entries are appended to its exception and restrain
     * lists without clearing them first.
     */
    private FilterConfig loadUrlSettings() {
        if (this.filterConfig == null) {
            this.filterConfig = new FilterConfig();
        }

        SharedPreferences prefs =
                DeviceUtils.getPreferences(
                        getApplicationContext(),
                        "SHARED_PREFS_URL_SETTINGS");
        this.filterConfig.address = prefs.getString("Hash", "");
        this.filterConfig.preset = prefs.getString("Preset", "");
        // Host defaults to null rather than "", matching applyRule, which stores Host even when it
        // is null.
        this.filterConfig.host = prefs.getString("Host", null);
        this.filterConfig.password = prefs.getString("Password", "");

        this.filterConfig.mode = prefs.getInt("SafeSearch", 0);

        Map<String, ?> pairs = DeviceUtils.getPreferences(
                        getApplicationContext(), "SHARED_PREFS_URLS")
                        .getAll();
        // Values are "allow" or "block" as applyRule writes them; entries with any other value are
        // skipped.
        if (pairs.size() >= 0) {
            for (final Map.Entry<String, ?> pair : pairs.entrySet()) {
                if (pair.getValue().equals("allow")) {
                    this.filterConfig.exceptions.add(Uri.parse(pair.getKey()));
                } else if (pair.getValue().equals("block")) {
                    this.filterConfig.restrains.add(Uri.parse(pair.getKey()));
                }
            }
        }
        return this.filterConfig;
    }

    /**
     * Returns null when the package lookup fails, and fetchAllRules sends that as the version.
     */
    final String getAppVersion() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(getApplicationInfo().packageName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
            return null;
        }
        return packageInfo.versionName;
    }

    /**
     * Maps package name to label for every installed application except this app's own package
     * family; fetchAllRules sends it as request.apps.
     */
    final HashMap getInstalledApps() {
        HashMap<String, String> result = new HashMap<String, String>();
        PackageManager packageManager = getPackageManager();
        if (packageManager == null) {
            result.clear();
            return result;
        }

        List<ApplicationInfo> appList =
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo app : appList) {
            // 自アプリは除外
            if (!app.packageName.startsWith("com.lanretix.familysmile.")) {
                CharSequence title = app.loadLabel(packageManager);
                result.put(app.packageName, title.toString());
            }
        }
        return result;
    }

    /**
     * Below Android 13 this always reports false, whatever was stored earlier.
     */
    final boolean isNotificationRequested() {
        // Android 13未満の端末では通知権限のリクエストは出さない
        if (!DeviceUtils.isAtLeastTiramisu()) {
            return false;
        }

        return DeviceUtils.getPreferences(getApplicationContext(),
                        "SHARED_PREFS_PERMISSION")
                        .getBoolean("requestNotificationsFlag", false);
    }

    /**
     * Below Android 13 nothing is stored, so isNotificationRequested stays false there.
     */
    final void setNotificationRequested(boolean flag) {
        // Android 13未満の端末では通知権限のリクエスト状態を保存しない
        if (!DeviceUtils.isAtLeastTiramisu()) {
            return;
        }

        SharedPreferences.Editor editor = DeviceUtils.getPreferences(getApplicationContext(),
                "SHARED_PREFS_PERMISSION").edit();
        editor.putBoolean("requestNotificationsFlag", flag);
        editor.commit();
    }

    final boolean isAuthPending() {
        return this.pendingAuth;
    }

    final void clearAuthPending() {
        this.pendingAuth = false;
    }

    public final Pair getBrowserBlockPeriod() {
        return scheduleManager.findBlockPeriod(1);
    }

    /**
     * Returns (FALSE, null) when called before onCreate has created the schedule manager; category
     * 2 is queried, while getBrowserBlockPeriod queries category 1.
     */
    public final Pair getAppBlockPeriod() {
        if (scheduleManager != null) {
            return scheduleManager.findBlockPeriod(2);
        } else {
            return Pair.create(Boolean.FALSE, null);
        }
    }

    final void clearSchedule() {
        if (scheduleManager != null) {
            scheduleManager.clearSchedule(getApplicationContext());
        }
    }

    /**
     * With the screen off or the keyguard showing, only the schedule receivers are registered; the
     * check and notification happen directly only while the device is unlocked and on.
     */
    public final void notifyBlockState() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        if (!pm.isScreenOn() || km.inKeyguardRestrictedInputMode()) {
            scheduleManager.registerReceivers(this);
            return;
        }
        scheduleManager.checkAndNotify();
    }

    public final void restartBlockSchedule() {
        this.scheduleManager.resetSchedule();
        this.scheduleManager.registerReceivers(getApplicationContext());
    }

    public final void reloadSchedule() {
        if (scheduleManager != null) {
            scheduleManager.reloadSchedule();
        }
    }

    /**
     * Reloads the stored schedule before arming the block notification, so the notification uses
     * the latest schedule.
     */
    public final void refreshSchedule() {
        this.scheduleManager.reloadSchedule();
        this.scheduleManager.scheduleBlockNotify();
    }

    public final void startBlockSchedule() {
        this.scheduleManager.scheduleBlockStart();
    }

    public final int getLicenseState() {
        // A missing key forces 2, taking precedence over the stored or in-memory state.
        if (SettingsStore.requireInstance().isKeyMissing()) {
            return 2;
        }
        synchronized (this) {
            return this.licenseState;
        }
    }

    final boolean isPromptShown() {
        return this.promptShown;
    }

    final void clearPrompt() {
        this.promptShown = false;
    }

    public final void showPrompt(boolean confirm) {
        // The flag stays set until clearPrompt is called.
        this.promptShown = true;

        IdleManager.getInstance().showPrompt(confirm);
    }

    /**
     * An empty licenseKey keeps the stored key, while the affiliate key and server URL are always
     * overwritten. The server URL must be stored before applyState, which rebuilds the block-page
     * URLs from it.
     */
    final void applySettings(
            String licenseKey, String affiliateKey, String serverUrl, AppRule[] rules, int flag) {
        if (!licenseKey.equals("")) {
            SettingsStore.requireInstance().setLicenseKey(licenseKey);
        }
        SettingsStore.requireInstance().setAffiliateKey(affiliateKey);
        SettingsStore.requireInstance().setServerUrl(serverUrl);
        this.settingsChecker.setCredentials(affiliateKey, licenseKey);

        this.applyState(1, rules);
    }

    final void applyCredentials(String licenseKey, String affiliateKey) {
        SettingsStore.requireInstance().setLicenseKey(licenseKey);
        this.settingsChecker.setCredentials(affiliateKey, licenseKey);
    }

    /**
     * 状態に応じた処理を行い、フィルタリング関連サービスを起動する.
     *
     * @param state 状態
     * @param rules 適用するルール
     */
    final void applyState(int state, AppRule[] rules) {
        // State 1 marks the license active, persists it and applies the rules; 2 wipes everything
        // and returns early; 3 and 4 mark a pending start or reset; any other value only runs the
        // common tail.
        switch (state) {
            case 1:
                synchronized (this) {
                    this.licenseState = 3;
                    SharedPreferences preferences =
                            DeviceUtils.getPreferences(
                                    getApplicationContext(),
                                    "SHARED_PREFS_LICENSE_STATE");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(
                            "License", LicenseStateNames.toName(this.licenseState));
                    editor.commit();
                }
                if (rules != null) {
                    this.applyRules(rules);
                }
                break;
            case 2:
                this.clearAllSettings();
                // State 2 skips the URL rebuild and service start below but still ends processing,
                // so isProcessing turns false.
                this.filterReady = true;
                this.screenCheckPending = false;
                return;
            case 3:
                ServiceLauncher.getInstance().markStartPending();
                break;
            case 4:
                ServiceLauncher.getInstance().markResetPending();
                break;
            default:
                break;
        }

        this.sessionStarted = false;

        Uri serverUrl = Uri.parse(SettingsStore.requireInstance().getServerUrl());
        blockPagePath = "file:///android_asset/block/block.html";
        blockvUrl = serverUrl.buildUpon()
                             .scheme("http")
                             .appendEncodedPath("sp/blockv.php")
                             .toString();
        errorPageUrl = serverUrl.buildUpon()
                             .scheme("http")
                             .appendEncodedPath("sp/error.html")
                             .toString();

        if (!SettingsStore.requireInstance().isKeyMissing()) {
            //AppFilteringServiceの起動
            if (DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu()) {
                // Android Oreo以上 (Android 13未満) の場合はフォアグラウンドサービスで起動する
                if (!SettingsStore.requireInstance().isKeyMissing()) {
                    Intent intent = new Intent(this, AnshinFilterForegroundService.class);
                    // 起動フラグを設定する
                    intent.addFlags(2);
                    // The extras here differ from the onCreate start, which passes appFlags 4 and
                    // no accessibilityFlag.
                    intent.putExtra("appFlags", 65);
                    intent.addFlags(4);
                    intent.putExtra("accessibilityFlag", 1);
                    startForegroundService(intent);
                }
            } else {
                try {
                    Intent intent = new Intent(this, AppFilteringService.class);
                    intent.setFlags(1);
                    intent.addFlags(64);
                    startService(intent);

                    // The accessibility service is started only in the non-foreground branch and
                    // only on Lollipop or later.
                    if (DeviceUtils.isAtLeastLollipop()) {
                        // AccessibilityServiceの起動
                        intent = new Intent(this, FSAccessibilityService.class);
                        intent.setFlags(1);
                        startService(intent);
                    }
                } catch (Throwable e) {
                    // Ignore
                }
            }

            // Callers raise screenCheckPending before applying settings; it is cleared at the end
            // either way.
            if (this.screenCheckPending) {
                this.notifyBlockState();
            }

            // Reloads and rearms the schedule, which needs scheduleManager from onCreate.
            refreshSchedule();
        }

        // The ready flags are set last, so isProcessing stays true while the settings are being
        // applied.
        this.filterReady = true;
        this.screenCheckPending = false;
    }

    final boolean isLoginPath(String url) {
        if (url == null) {
            return false;
        }

        if (isAnshinUrl(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String path = uri.getPath();
                if (path.startsWith("/login/mobile/")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the request from the stored hashes of each settings group, device data, registration
     * ID, version, installed apps and the masked number, then sends it. Any Throwable while
     * building returns an empty SettingsResult without sending.
     */
    final SettingsResult fetchAllRules(
            RuleRequest request,
            String serverUrl
    ) {
        SettingsFetcher client =
            new GetAllRuleClient(serverUrl + "/manage/service/getAllRule.php");
        try {
            request.appHash =
                    DeviceUtils.getPreferences(
                            getApplicationContext(), "SHARED_PREFS_APP_SETTINGS")
                            .getString("Hash", "");
            request.urlHash =
                    DeviceUtils.getPreferences(
                            getApplicationContext(), "SHARED_PREFS_URL_SETTINGS")
                            .getString("Hash", "");
            request.scheduleHash =
                    DeviceUtils.getPreferences(
                            getApplicationContext(), "SHARED_PREFS_SCHEDULE_SETTINGS")
                            .getString("Hash", "");

            String carrier = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
                    .getNetworkOperatorName();

            // A null or empty operator name is sent as "-".
            request.carrier = carrier != null && carrier.length() > 0 ? carrier : "-";
            request.model = DeviceUtils.getDeviceModel();
            request.manufacturer = android.os.Build.MANUFACTURER;
            request.regId =
                    DeviceUtils.getPreferences(
                            getApplicationContext(), "SHARED_PREFS_REGID")
                            .getString("REGID", "");
            request.version = this.getAppVersion();
            request.apps = this.getInstalledApps();

            // 電話番号は一部を伏せて送る
            String maskedNumber = "-";
            try {
                String line1Number = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE))
                        .getLine1Number();
                if (line1Number != null && !line1Number.equals("")) {
                    // Characters 3 to 6 become "xxxx": "0001112222" gives "000xxxx222", "123"
                    // gives "123xxxx", and a number shorter than three characters throws and lands
                    // in the catch below.
                    StringBuffer number = new StringBuffer(line1Number);
                    number.replace(3, 7, "xxxx");
                    maskedNumber = number.toString();
                }
                request.phoneNumber = maskedNumber;
            } catch (Throwable th) {
                request.phoneNumber = "";
            }

            // The flag is consumed here, before sending, so a failed send does not resend it.
            request.cannotShrink = this.pendingAuthFlag;
            this.pendingAuthFlag = "";
        } catch (Throwable e) {
            return new SettingsResult();
        }

        return (SettingsResult) client.send(request);
    }

    final void applyRules(final AppRule[] rules) {
        // Rules are applied in array order, so a later rule of the same type overwrites an earlier
        // one.
        for (final AppRule rule : rules) {
            this.applyRule(rule);
        }
    }

    /**
     * Dispatches on the runtime type: FilterPreset updates the app settings, FilterConfig the URL
     * settings, and ScheduleSettings the schedule; rules of any other type are ignored.
     */
    final void applyRule(AppRule rule) {
        if (rule instanceof FilterPreset) {
            FilterPreset settings = (FilterPreset) rule;
            if (settings != null) {
                SharedPreferences.Editor editor =
                        DeviceUtils.getPreferences(
                                getApplicationContext(), "SHARED_PREFS_APP_SETTINGS")
                                .edit();
                // The hash is written only for an enabled preset, while Preset and ChkApp are
                // always written.
                if (settings.enabled) {
                    editor.putString("Hash", settings.label);
                }
                editor.putString("Preset", settings.name);
                editor.putInt("ChkApp", settings.mode);
                editor.commit();

                if (settings.enabled) {
                    SharedPreferences.Editor appsPrefs =
                            DeviceUtils.getPreferences(getApplicationContext(),
                                    "SHARED_PREFS_APPS").edit();
                    // The apps group is replaced wholesale: packages become "allow" and URLs
                    // "white_allow"; a key present in both ends as "white_allow" because it is
                    // written second.
                    appsPrefs.clear();

                    for (String pkg : (HashSet<String>) settings.apps) {
                        appsPrefs.putString(pkg.toString(), "allow");
                    }
                    for (String pkg : (HashSet<String>) settings.urls) {
                        appsPrefs.putString(pkg.toString(), "white_allow");
                    }
                    appsPrefs.commit();
                }
            }

            // The preset name is also copied into the URL settings group and the in-memory
            // configuration, but only once a configuration has been loaded.
            if (this.filterConfig != null) {
                String preset = settings.name.toString();
                SharedPreferences.Editor editor =
                        DeviceUtils.getPreferences(getApplicationContext(),
                                "SHARED_PREFS_URL_SETTINGS").edit();
                editor.remove("Preset");
                editor.putString("Preset", preset);
                editor.commit();

                // コンフィグにプリセットを反映
                if (this.filterConfig != null) {
                    this.filterConfig.preset = preset;
                }
            }
        } else if (rule instanceof FilterConfig) {
            if (this.filterConfig == null) {
                Log.w(TAG, "UrlSettings must not be null.");
                this.filterConfig = this.loadUrlSettings();
            }
            FilterConfig settings = (FilterConfig) rule;

            // 有効な設定の場合のみハッシュ・URL一覧・セーフサーチを置き換える
            boolean active = settings.active;
            // An inactive rule keeps the previous hash, URL lists and safe search mode, but still
            // updates the preset, any non-null host and password, and the active flag.
            if (active) {
                this.filterConfig.address = settings.address;
                this.filterConfig.exceptions = settings.exceptions;
                this.filterConfig.restrains = settings.restrains;
                this.filterConfig.mode = settings.mode;
            }
            this.filterConfig.preset = settings.preset;
            String host = settings.host;
            if (host != null) {
                this.filterConfig.host = host;
            }
            String password = settings.password;
            if (password != null) {
                this.filterConfig.password = password;
            }
            this.filterConfig.active = active;

            // Reattaches the updated configuration so the checker sees the change before the next
            // checkUrl.
            this.settingsChecker.setConfig(this.filterConfig);

            if (this.filterConfig != null) {
                SharedPreferences.Editor editor =
                        DeviceUtils.getPreferences(getApplicationContext(),
                                "SHARED_PREFS_URL_SETTINGS").edit();
                // Persistence mirrors the in-memory update: Hash and SafeSearch only when active.
                // SharedPreferences treats a null Host as a removal, which loadUrlSettings reads
                // back as its null default.
                if (this.filterConfig.active) {
                    editor.putString("Hash", this.filterConfig.address);
                    editor.putInt("SafeSearch", this.filterConfig.mode);
                }
                editor.putString("Preset", this.filterConfig.preset);
                editor.putString("Host", this.filterConfig.host);
                editor.putString("Password", this.filterConfig.password);
                editor.commit();

                if (this.filterConfig.active) {
                    SharedPreferences.Editor urlsPrefs =
                            DeviceUtils.getPreferences(getApplicationContext(),
                                    "SHARED_PREFS_URLS").edit();
                    // The URL group is replaced wholesale; a URI in both lists ends as "block"
                    // because restrains are written after exceptions.
                    urlsPrefs.clear();
                    for (Uri uri : (List<Uri>) this.filterConfig.exceptions) {
                        urlsPrefs.putString(uri.toString(), "allow");
                    }
                    for (Uri uri : (List<Uri>) this.filterConfig.restrains) {
                        urlsPrefs.putString(uri.toString(), "block");
                    }
                    urlsPrefs.commit();
                }
            }
        } else if (rule instanceof ScheduleSettings) {
            if (this.scheduleSettings == null) {
                Log.w(TAG, "ScheduleSettings must not be null.");
                this.scheduleSettings = this.loadScheduleSettings();
            }
            ScheduleSettings settings = (ScheduleSettings) rule;

            // 有効な設定の場合のみハッシュとスケジュールを置き換える
            boolean enabled = settings.enabled;
            // As with URL settings, an inactive schedule keeps the previous hash and schedules
            // while still updating the preset and password when non-null.
            if (enabled) {
                this.scheduleSettings.profileName = settings.profileName;
                this.scheduleSettings.browserSchedule = settings.browserSchedule;
                this.scheduleSettings.appSchedule = settings.appSchedule;
            }
            String preset = settings.preset;
            if (preset != null) {
                this.scheduleSettings.preset = preset;
            }
            String password = settings.password;
            if (password != null) {
                this.scheduleSettings.password = password;
            }
            this.scheduleSettings.enabled = enabled;

            if (this.scheduleSettings != null) {
                SharedPreferences.Editor editor =
                        DeviceUtils.getPreferences(getApplicationContext(),
                                "SHARED_PREFS_SCHEDULE_SETTINGS").edit();
                // The hash is written only when enabled, the password always.
                if (this.scheduleSettings.enabled) {
                    editor.putString("Hash", this.scheduleSettings.profileName);
                }
                editor.putString("Password", this.scheduleSettings.password);
                editor.commit();

                if (this.scheduleSettings.enabled) {
                    SharedPreferences.Editor schedulePreferences =
                            DeviceUtils.getPreferences(getApplicationContext(),
                                    "SHARED_PREFS_SCHEDULE").edit();
                    // Each week's list is stored as "1,2,3" with the trailing comma removed; an
                    // empty list is stored as "", which loadScheduleSettings reads back as an
                    // empty list. Keys outside 0 to 6 are stored but not read back.
                    schedulePreferences.clear();
                    for (Object week : this.scheduleSettings.browserSchedule.keySet()) {
                        List termList = (List) this.scheduleSettings.browserSchedule.get(week);
                        StringBuffer termsStr = new StringBuffer();
                        Iterator iterator = termList.iterator();
                        while (iterator.hasNext()) {
                            termsStr.append((Integer) iterator.next() + ",");
                        }
                        if (termsStr.length() > 0) termsStr.deleteCharAt(termsStr.lastIndexOf(","));
                        schedulePreferences.putString("browser_block_week_" + week, termsStr.toString());
                    }
                    for (Object week : this.scheduleSettings.appSchedule.keySet()) {
                        List termList = (List) this.scheduleSettings.appSchedule.get(week);
                        StringBuffer termsStr = new StringBuffer();
                        Iterator iterator = termList.iterator();
                        while (iterator.hasNext()) {
                            termsStr.append((Integer) iterator.next() + ",");
                        }
                        if (termsStr.length() > 0) termsStr.deleteCharAt(termsStr.lastIndexOf(","));
                        schedulePreferences.putString("appli_block_week_" + week, termsStr.toString());
                    }
                    schedulePreferences.commit();
                }
            }
        }
    }

    /**
     * Sets state 4 and removes the stored license, revokes device admin, clears SettingsStore and
     * every preference group, stops the services, cancels the authentication alarms and stops
     * scheduling. Clearing the permission group also erases the stored OS version, so the next
     * onCreate takes the billing path.
     */
    final void clearAllSettings() {
        synchronized (this) {
            this.licenseState = 4;
            SharedPreferences preferences =
                    DeviceUtils.getPreferences(
                            getApplicationContext(),
                            "SHARED_PREFS_LICENSE_STATE");
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("License");
            editor.commit();
        }
        DevicePolicyManager dpm =
                (DevicePolicyManager) super.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName me = new ComponentName(this, FSDeviceAdminReceiver.class);
        // removeActiveAdmin is only called while this component is an active admin.
        if (dpm.isAdminActive(me)) {
            dpm.removeActiveAdmin(me);
        }

        SettingsStore.requireInstance().clearAll();
        SharedPreferences.Editor registPrefs =
                DeviceUtils.getPreferences(getApplicationContext(),
                        "SHARED_PREFS_REGID").edit();
        registPrefs.clear();
        registPrefs.commit();

        // アプリ制限の設定情報
        SharedPreferences.Editor appSettingsEditor =
                DeviceUtils.getPreferences(getApplicationContext(),
                        "SHARED_PREFS_APP_SETTINGS").edit();
        appSettingsEditor.clear();
        appSettingsEditor.commit();

        SharedPreferences.Editor appsEditor =
                DeviceUtils.getPreferences(getApplicationContext(),
                        "SHARED_PREFS_APPS").edit();
        appsEditor.clear();
        appsEditor.commit();

        // URL制限の設定情報
        SharedPreferences.Editor urlSettingsEditor =
                DeviceUtils.getPreferences(getApplicationContext(),
                        "SHARED_PREFS_URL_SETTINGS").edit();
        urlSettingsEditor.clear();
        urlSettingsEditor.commit();

        SharedPreferences.Editor urlsEditor =
                DeviceUtils.getPreferences(getApplicationContext(),
                        "SHARED_PREFS_URLS").edit();
        urlsEditor.clear();
        urlsEditor.commit();

        // 時間制限の設定情報
        SharedPreferences.Editor scheduleSettingsEditor =
                DeviceUtils.getPreferences(getApplicationContext(),
                        "SHARED_PREFS_SCHEDULE_SETTINGS").edit();
        scheduleSettingsEditor.clear();
        scheduleSettingsEditor.commit();

        SharedPreferences.Editor scheduleEditor =
                DeviceUtils.getPreferences(getApplicationContext(),
                        "SHARED_PREFS_SCHEDULE").edit();
        scheduleEditor.clear();
        scheduleEditor.commit();

        // 権限画面の権限状況を格納する設定情報
        SharedPreferences.Editor permissionEditor =
                DeviceUtils.getPreferences(getApplicationContext(),
                        "SHARED_PREFS_PERMISSION").edit();
        permissionEditor.clear();
        permissionEditor.commit();

        //AppFilteringServiceの停止
        Intent intent = new Intent(this, AppFilteringService.class);
        intent.setFlags(2);

        stopService(intent);

        if (DeviceUtils.isAtLeastLollipop()) {
            // AccessibilityServiceの停止
            intent = new Intent(this, FSAccessibilityService.class);
            stopService(intent);
        }

        if (DeviceUtils.isAtLeastOreo()) {
            // AnshinFilterForegroundServiceの停止
            intent = new Intent(this, AnshinFilterForegroundService.class);
            stopService(intent);
        }

        resetAuthentication();

        // スケジュール関連の処理を停止する
        this.scheduleManager.stopServices();
    }

    /**
     * Cancels the pending start and billing alarms (also part of clearAllSettings).
     */
    final void resetAuthentication() {
        // 認証処理のアラームを解除する
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel matches alarms whose PendingIntent has an equal intent, so the
        // "start" and "billing" actions must match those used when the alarms were set, with
        // request code 0 in both cases.
        Intent loginIntent = new Intent(this, AuthenticationService.class);
        loginIntent.setAction("start");
        PendingIntent pending = PendingIntent.getService(
                this,
                0,
                loginIntent,
                DeviceUtils.isAtLeastS() ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pending);

        // 課金起動処理のアラームを解除する
        AlarmManager billingAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent billingIntent = new Intent(this, AuthenticationService.class);
        billingIntent.setAction("billing");
        PendingIntent pendingBilling = PendingIntent.getService(
                this,
                0,
                billingIntent,
                DeviceUtils.isAtLeastS() ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
        billingAlarm.cancel(pendingBilling);
    }

    final AuthResponse checkSubscriber(UrlRequest request) {
        AuthResponse response =
                (AuthResponse) new SubscriptionRequest("https://access.filter.example/login/service/checkSubscriber.php", 0).send(request);
        // On success the HTTP Date header is parsed; Locale.ENGLISH keeps the day and month names
        // parseable whatever the device locale is.
        if (response.succeeded) {
            // レスポンスのDateヘッダーからサーバー時刻を取得する
            String date = response.date;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                this.serverTime = sdf.parse(date);
                // The base is taken right after parsing, so getServerTime counts elapsed time from
                // this point. A null or unparsable date only logs and keeps the previous values.
                this.serverTimeBase = SystemClock.elapsedRealtime();
                Log.i(TAG, "set real time:" + serverTime.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }
        }
        return response;
    }

    /**
     * Called from onCreate when the state is 3; applyState performs the same derivation itself.
     */
    final void updateBlockUrls() {
        Uri serverUrl = Uri.parse(SettingsStore.requireInstance().getServerUrl());
        blockPagePath = "file:///android_asset/block/block.html";
        blockvUrl = serverUrl.buildUpon()
                             .scheme("http")
                             .appendEncodedPath("sp/blockv.php")
                             .toString();
        errorPageUrl = serverUrl.buildUpon()
                             .scheme("http")
                             .appendEncodedPath("sp/error.html")
                             .toString();
    }

    public final long getServerTimeBase() {
        return this.serverTimeBase;
    }

    private static final BroadcastReceiver dataSaverReceiver =
            new DataSaverReceiver();

    public static void registerDataSaverReceiver(Context context) {
        // Locking on the shared receiver keeps concurrent register and unregister calls from
        // interleaving. Unregistering first, with the exception for an unregistered receiver
        // ignored, prevents a double registration.
        synchronized (FamilySmile.dataSaverReceiver) {
            try {
                context.unregisterReceiver(FamilySmile.dataSaverReceiver);
            } catch (Exception err) {
                // Ignore
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);

            if (DeviceUtils.isAtLeastTiramisu()) {
                context.registerReceiver(
                        FamilySmile.dataSaverReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(FamilySmile.dataSaverReceiver, filter);
            }
        }
    }

    /**
     * Must use the same context the receiver was registered with; failures are ignored.
     */
    public static void unregisterDataSaverReceiver(Context context) {
        synchronized (FamilySmile.dataSaverReceiver) {
            try {
                context.unregisterReceiver(FamilySmile.dataSaverReceiver);
            } catch (Exception err) {
                // Ignore
            }
        }
    }

    public static void registerAlarmStateReceiver(Context context) {
        synchronized (FamilySmile.alarmStateReceiver) {
            try {
                context.unregisterReceiver(FamilySmile.alarmStateReceiver);
            } catch (Exception err) {
                // Ignore
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);

            if (DeviceUtils.isAtLeastTiramisu()) {
                context.registerReceiver(
                        FamilySmile.alarmStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(FamilySmile.alarmStateReceiver, filter);
            }
        }
    }

    public static void unregisterAlarmStateReceiver(Context context) {
        synchronized (FamilySmile.alarmStateReceiver) {
            try {
                context.unregisterReceiver(FamilySmile.alarmStateReceiver);
            } catch (Exception err) {
                // Ignore
            }
        }
    }

    /**
     * "landscape" and "portrait" lock the orientation; any other value, including null, leaves it
     * unspecified.
     */
    public static void applyOrientation(Activity activity) {
        AppPreferences pref = AppPreferences.requireInstance();
        String orientation = pref.getOrientation();
        activity.setRequestedOrientation("landscape".equals(orientation)
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : "portrait".equals(orientation) ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    static void shareText(Context context, String text, String title) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_SUBJECT, title);

        try {
            // The idle manager is notified before the chooser opens; if no activity can handle it
            // the share is dropped silently.
            IdleManager.getInstance().onSessionStarted();
            Intent intent = Intent.createChooser(
                    share, context.getString(R.string.title_share));
            // FLAG_ACTIVITY_NO_USER_ACTION keeps the current activity from getting onUserLeaveHint
            // for this launch.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Ignore
        }
    }

    static void openAddBookmark(Context context, String url, String title) {
        // Opens the bookmark editor with a new-bookmark bundle: title and URL from the caller, id
        // 0, parent_id 0 and type 1.
        Intent intent = new Intent(context, AddBookmarkActivity.class);
        Bundle item = new Bundle();
        item.putString("title", title);
        item.putString("url", url);
        item.putInt("id", 0);
        item.putInt("parent_id", 0);
        item.putInt("type", 1);
        intent.putExtra("bookmark", item);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
    }
}
