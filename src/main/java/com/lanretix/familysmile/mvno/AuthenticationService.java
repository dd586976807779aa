/*
 * Runs the license check and the rule download, and schedules the next run, on the IntentService
 * worker thread, dispatching on the intent action. "start" checks the network, calls
 * checkSubscriber and then fetchAllRules when billing passes, and maps the outcome onto applyState
 * codes. It then plans a daily run, a retry-after delay or a 10-minute retry. Each alarm is an
 * ELAPSED_REALTIME_WAKEUP PendingIntent back to this service. scheduleAuthentication also stores
 * the matching wall-clock time in default preferences, and "reset_new" reads it back to reinstate
 * the plan. "billing" repeats only the subscriber check, and "get_all_rule" refreshes rules and
 * restarts the filtering services.
 */
package com.lanretix.familysmile.mvno;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import app.filter.AuthResponse;
import app.filter.RuleRequest;
import app.filter.SettingsResult;
import app.filter.UrlRequest;
import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;
import com.lanretix.familysmile.mvno.appwatch.FSAccessibilityService;
import api.ApiResult;
import core.AppRule;
import util.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so the branches
 * never run concurrently with each other.
 */
public class AuthenticationService extends IntentService {
	public AuthenticationService() {
		super("AuthenticationService");
	}

	/**
	 * Returned from onBind.
	 */
	private LocalBinder binder = new LocalBinder();

	/**
	 * Takes the same moment in two clocks. The elapsed-realtime value arms the alarm; the server
	 * wall-clock value is only persisted and logged.
	 */
	private void scheduleAuthentication(long wallClockTimeMillis, long elapsedTimeMillis) {
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy/MM/dd H:mm:ss Z");
		dateFormat2.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

		String warning;
		/*! Check if scheduling exact alarms is available.
		 */
		if (DeviceUtils.canScheduleExactAlarms(this))
		{
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			Intent alarm = new Intent(this, com.lanretix.familysmile.mvno.AuthenticationService.class);
			alarm.setAction("start");

			// 0x10000000 is FLAG_CANCEL_CURRENT; from S onward 0x04000000 (FLAG_IMMUTABLE) is
			// added because a mutability flag is required. The same request code and action
			// replace any pending "start" alarm.
			final int flags = DeviceUtils.isAtLeastS() == false ? 0x10000000 : 0x10000000 | 0x04000000;
			// Request code 0 is shared with the "billing" retry, but the different action makes
			// the two PendingIntents distinct, so each replaces only its own kind.
			PendingIntent intent = PendingIntent.getService(this, 0, alarm, flags);

			// Below KitKat, set already fires at the exact time.
			if (DeviceUtils.isAtLeastKitKat()) {
				alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTimeMillis, intent);
			} else {
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTimeMillis, intent);
			}
			// The reserve time is saved below even when no alarm could be set, so "reset_new" can
			// arm it later.
			warning = "";
		} else {
			warning = " (Scheduling when alarm becomes available)";
		}

		SharedPreferences settings = DeviceUtils.getDefaultPreferences(getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("daily_authentication_rule_reserve_realtime", wallClockTimeMillis);
		editor.commit();

		Log.i("NS_FamilySmile", "Authentication will be invoked at: " + dateFormat2.format(wallClockTimeMillis) + warning);
	}

	/**
	 * Schedules tomorrow at the current hour modulo 6, keeping minutes and seconds, so the run
	 * always lands between 00:00 and 05:59 Tokyo time.
	 */
	private void scheduleNextRun() {
		FamilySmile familySmile = (FamilySmile) getApplication();
		Calendar currenttime = Calendar.getInstance();
		currenttime.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		currenttime.setTimeInMillis(familySmile.getServerTime());

		Calendar nextAlarmTime = Calendar.getInstance();
		nextAlarmTime.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		nextAlarmTime.setTimeInMillis(familySmile.getServerTime());
		nextAlarmTime.add(Calendar.DAY_OF_MONTH, 1);
		// Example: at 14:25:10, 14 % 6 = 2, giving tomorrow 02:25:10 and a delta of 12 hours. At
		// 03:10:00 the hour stays 3, giving exactly 24 hours.
		nextAlarmTime.set(Calendar.HOUR_OF_DAY, currenttime.get(Calendar.HOUR_OF_DAY) % 6);

		long delta = nextAlarmTime.getTimeInMillis() - currenttime.getTimeInMillis();
		// The server-time delta is added to elapsed realtime so the alarm does not depend on the
		// device wall clock.
		long elapsedTimeMillis = SystemClock.elapsedRealtime() + delta;
		scheduleAuthentication(nextAlarmTime.getTimeInMillis(), elapsedTimeMillis);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			// 異常なインテントは受け付けない。
			return;
		}

		SettingsStore appConfig = SettingsStore.requireInstance();
		// With no key the intent is dropped and no alarm is set, so scheduling stops until
		// something sends a new intent.
		if (appConfig.isKeyMissing()) {
			// 設定情報が不正
			return;
		}

		FamilySmile familySmile = (FamilySmile) getApplication();
		if ("start".equals(intent.getAction())) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// With no network, state 3 is applied and no retry alarm is set in this branch.
			if (networkInfo == null || !networkInfo.isConnected()) {
				// Networkが未接続
				familySmile.applyState(3, null);
				return;
			}

			AuthPhase phase = AuthPhase.PHASE_DONE;
			familySmile.beginAuthentication();

			// 課金確認の後、ルールを取得する
			ApiResult[] apiResults = new ApiResult[2];
			SettingsStore config = SettingsStore.requireInstance();
			Pair<AuthPhase, ApiResult[]> result;
			// The key is checked again here; a missing key yields ERROR_LICENSE with both result
			// slots still null.
			if (config.isKeyMissing()) {
				synchronized (this) {
					result = Pair.create(AuthPhase.ERROR_LICENSE, apiResults);
				}
			} else {
				FamilySmile applicationContext = (FamilySmile) getApplicationContext();
				UrlRequest billingRequest = new UrlRequest();
				billingRequest.url = config.getAffiliateKey();
				AuthResponse billingResponse = applicationContext.checkSubscriber(billingRequest);
				apiResults[0] = billingResponse;
				// Billing passes only with succeeded, HTTP 200, parsed, status 0 and
				// subscriber 0 or 1. Only then are rules fetched, so results[1] stays null
				// otherwise.
				if (billingResponse.succeeded && 200 == billingResponse.responseCode && billingResponse.parsed && billingResponse.status == 0
						&& (billingResponse.subscriber == 0 || billingResponse.subscriber == 1)) {
					RuleRequest ruleRequest = new RuleRequest();
					ruleRequest.affiliateKey = config.getAffiliateKey();
					// The rule request carries the accepted subscriber value as the string "0" or
					// "1".
					ruleRequest.membership = String.valueOf(billingResponse.subscriber);
					apiResults[1] = applicationContext.fetchAllRules(ruleRequest, config.getServerUrl());
					// Called after the rule fetch whatever that fetch returned, since success was
					// already decided by the billing check.
					applicationContext.onBillingSucceeded();
				} else {
					phase = AuthPhase.PHASE_BILLING;
				}
				result = Pair.create(phase, apiResults);
			}

			ApiResult[] results = result.second;
			AuthResponse authResponse = (AuthResponse) results[0];
			SettingsResult requestResult = (SettingsResult) results[1];

			boolean schedule = true;
			// The switch is on AuthPhase declaration order, so reordering that enum changes which
			// branch handles each phase.
			switch (result.first.ordinal()) {
				case 0:
					synchronized (this) {
						// A failed call or a non-200 code leaves schedule true, so a server error
						// ends in the 10-minute retry below.
						if (!authResponse.succeeded || 200 != authResponse.responseCode) {
							// サーバーでエラーが発生した場合
							familySmile.applyState(5, null);
							Log.w("NS_FamilySmile", "Billing server error.");
						} else {
							// Subscriber 10 gives code 2 with no retry. A status or subscriber -1 gives code 5
							// and the daily run. Any other accepted response sends no notification
							// and sets no retry.
							if (authResponse.subscriber == 10) {
								// 契約満了している場合
								familySmile.applyState(2, null);
								Log.i("NS_FamilySmile", "License expired.");
							} else if (authResponse.status != 0 || -1 == authResponse.subscriber) {
								// パラメータが不正
								familySmile.applyState(5, null);
								scheduleNextRun();
								Log.w("NS_FamilySmile", "Invalid parameter.");
								return;
							}
							schedule = false;
						}
					}
					break;
				case 1:
					if (result.second == null) {
						familySmile.applyState(5, null);
						return;
					}

					synchronized (this) {
						// Only an HTTP 200 rule response applies the downloaded rules with state 1
						// and moves to the daily schedule.
						if (requestResult.succeeded && requestResult.responseCode == 200) {
							AppRule[] rules = requestResult.requests;
							int serviceType = authResponse.appVersion;

							familySmile.applyState(1, rules);

							scheduleNextRun();
							return;
						} else if (requestResult.succeeded && (requestResult.responseCode == 401 || requestResult.responseCode == 403 || requestResult.responseCode == 500)) {
							familySmile.applyState(5, null);

							scheduleNextRun();
							Log.w("NS_FamilySmile", "Authentication failure.");
							return;
						} else if (requestResult.succeeded && requestResult.responseCode == 503) {
							// 503 retry-after.
							familySmile.applyState(5, null);
							// timestamp holds the retry delay in seconds. A value of 0 or less
							// becomes 600. For example, 120 puts both times 120000 ms ahead.
							long retryAfterSeconds = requestResult.timestamp;
							if (0 >= retryAfterSeconds) {
								retryAfterSeconds = 10 * 60;
							}

							long currentTime = familySmile.getServerTime();
							long wallClockTimeMillis = currentTime +(retryAfterSeconds * 1000);
							long elapsedTimeMillis = SystemClock.elapsedRealtime() + (retryAfterSeconds * 1000);
							scheduleAuthentication(wallClockTimeMillis, elapsedTimeMillis);
							return;
						} else {
							// Any other rule result applies state 5 and reaches the 10-minute
							// retry.
							familySmile.applyState(5, null);
						}
					}
					break;
				case 2:
					Log.w("NS_FamilySmile", "An internal error occured.");
					// State 6 is applied and schedule stays true, so the 10-minute retry follows.
					familySmile.applyState(6, null);
					break;
				default:
					schedule = false;
					break;
			}

			if (schedule) {
				// 10分後に再試行
				long currentTime = familySmile.getServerTime();
				long wallClockTimeMillis = currentTime + (10 * 60 * 1000);
				long elapsedTimeMillis = SystemClock.elapsedRealtime() + (10 * 60 * 1000);
				scheduleAuthentication(wallClockTimeMillis, elapsedTimeMillis);
			}
		} else if ("reset".equals(intent.getAction())) {
			// Recomputes tomorrow's slot from the current server time, replacing any pending
			// "start" alarm.
			scheduleNextRun();
		} else if ("reset_new".equals(intent.getAction())) {
			long currentTime;
			long elapsedTimeMillis;
			SharedPreferences settings = DeviceUtils.getDefaultPreferences(getApplicationContext());
			// 0 when nothing was ever reserved, which always fails the check below and yields the
			// 10-minute fallback.
			long val = settings.getLong("daily_authentication_rule_reserve_realtime", 0);
			long currentTimerDelay = val;
			currentTime = ((FamilySmile)getApplication()).getServerTime();
			// Keep the reserved time only if it is at least 10 minutes ahead.
			long calibration = 10 * 60 * 1000;
			// Example with server time T: a reserve of T+5 min becomes T+10 min, while T+2 h is
			// kept with a 2-hour delta. A server time of 0 stores 600000 as the wall-clock value.
			if (0 == currentTime || val < (currentTime + calibration)){
				// Reserved time is too close or already passed. Schedule 10 minutes from now.
				currentTimerDelay = (10 * 60 * 1000);
				currentTimerDelay += currentTime;
				elapsedTimeMillis = SystemClock.elapsedRealtime() + (10 * 60 * 1000);
			} else {
				long delta = currentTimerDelay - currentTime;
				elapsedTimeMillis = SystemClock.elapsedRealtime() + delta;
			}

			final long wallClockTimeMillis = currentTimerDelay;
			scheduleAuthentication(wallClockTimeMillis, elapsedTimeMillis);
		} else if ("billing".equals(intent.getAction())) {
			// The same network check as "start", but it applies state 4 instead of 3.
			ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isConnected()) {
				// Networkが未接続
				familySmile.applyState(4, null);
				return;
			}

			AuthPhase phase = AuthPhase.PHASE_DONE;
			familySmile.beginAuthentication();

			// 課金確認のみ行う
			ApiResult[] apiResults = new ApiResult[1];
			SettingsStore config = SettingsStore.requireInstance();
			Pair<AuthPhase, ApiResult[]> results;
			if (config.isKeyMissing()) {
				synchronized (this) {
					results = Pair.create(AuthPhase.ERROR_LICENSE, apiResults);
				}
			} else {
				FamilySmile applicationContext = (FamilySmile) getApplicationContext();
				UrlRequest billingRequest = new UrlRequest();
				billingRequest.url = config.getAffiliateKey();
				AuthResponse billingResponse = applicationContext.checkSubscriber(billingRequest);
				apiResults[0] = billingResponse;
				if (billingResponse.succeeded && 200 == billingResponse.responseCode && billingResponse.parsed && billingResponse.status == 0
						&& (billingResponse.subscriber == 0 || billingResponse.subscriber == 1)) {
					applicationContext.onBillingSucceeded();
				} else {
					phase = AuthPhase.PHASE_BILLING;
				}
				results = Pair.create(phase, apiResults);
			}

			ApiResult[] result = results.second;
			AuthResponse authResponse = (AuthResponse) result[0];

			boolean schedule = true;
			switch (results.first.ordinal()) {
				case 0:
					synchronized (this) {
						if (!authResponse.succeeded || 200 != authResponse.responseCode) {
							// サーバーでエラーが発生した場合
							familySmile.applyState(5, null);
							Log.w("NS_FamilySmile", "Billing server error.");
						} else {
							if (authResponse.subscriber == 10) {
								// 契約満了している場合
								familySmile.applyState(2, null);
								Log.i("NS_FamilySmile", "License expired.");
							} else if (authResponse.status != 0 || -1 == authResponse.subscriber) {
								// パラメータが不正
								familySmile.applyState(5, null);
								scheduleNextRun();
								Log.w("NS_FamilySmile", "Invalid parameter.");
								return;
							}
							schedule = false;
						}
					}
					break;
				case 1:
					// The reset is attempted before the response is examined; a false result is
					// only logged.
					if (!ServiceLauncher.initInstance(this).startReset()) {
						Log.w("NS_FamilySmile", "Unable to reset daily authentication.");
					}
					if (results.second == null) {
						familySmile.applyState(5, null);
						return;
					}
					synchronized (this) {
						// State 1 is applied with no rules, and the return skips the retry below.
						if (authResponse.succeeded && authResponse.responseCode == 200) {
							familySmile.applyState(1, null);
							return;
						} else {
							familySmile.applyState(5, null);
						}
					}
					break;
				case 2:
					Log.w("NS_FamilySmile", "An internal error occured.");
					familySmile.applyState(6, null);
					break;
				default:
					schedule = false;
					break;
			}
			if (schedule) {
				//10分後にチェック
				long delta = (10 * 60 * 1000);
				long elapsedTimeMillis = SystemClock.elapsedRealtime() + delta;
				if (DeviceUtils.canScheduleExactAlarms(this)) {
					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
					Intent i = new Intent(this, AuthenticationService.class);
					i.setAction("billing");

					final int flags = DeviceUtils.isAtLeastS() == false ? 0x10000000 : 0x10000000 | 0x04000000;
					PendingIntent pendingIntent = PendingIntent.getService(this, 0, i, flags);

					if (DeviceUtils.isAtLeastKitKat()) {
						am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTimeMillis, pendingIntent);
					} else {
						am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTimeMillis, pendingIntent);
					}
				}
			}
		} else if ("get_all_rule".equals(intent.getAction())) {
			// Unlike "start", this path checks neither the network nor the key, and it takes the
			// membership from the stored subscriber value.
			familySmile = (FamilySmile) getApplication();
			RuleRequest apiRequest = new RuleRequest();
			apiRequest.affiliateKey = SettingsStore.requireInstance().getAffiliateKey();
			apiRequest.membership = SettingsStore.requireInstance().getSubscriber();
			SettingsResult requestResult = familySmile.fetchAllRules(apiRequest, SettingsStore.requireInstance().getServerUrl());

			if (requestResult.succeeded && requestResult.responseCode == 200) {
				familySmile.applyRules(requestResult.requests);

				if (DeviceUtils.isAtLeastOreo() && !DeviceUtils.isAtLeastTiramisu()) {
					SettingsStore appConfig2 = SettingsStore.requireInstance();

					if (!appConfig2.isKeyMissing()) {
						Intent toForegroundService = new Intent(familySmile, AnshinFilterForegroundService.class);
						final int FLAG_GRANT_READ_URI_PERMISSION = 1;
						toForegroundService.addFlags(FLAG_GRANT_READ_URI_PERMISSION << 1);
						final String FOREGROUND_INTENT_FLAG = "appFlags";
						// 1 | 1 << 6 = 65 is sent as the "appFlags" extra, together with
						// "accessibilityFlag" 1.
						final int REFRESH_APPLIST = FLAG_GRANT_READ_URI_PERMISSION | FLAG_GRANT_READ_URI_PERMISSION << 6;
						toForegroundService.putExtra(FOREGROUND_INTENT_FLAG, REFRESH_APPLIST);
						toForegroundService.addFlags(FLAG_GRANT_READ_URI_PERMISSION << 2);
						final String ACCESSIBILITY_SETTING_KEY = "accessibilityFlag";
						final int REFRESH_ACCESSIBILITY = FLAG_GRANT_READ_URI_PERMISSION;
						toForegroundService.putExtra(ACCESSIBILITY_SETTING_KEY, REFRESH_ACCESSIBILITY);
						startForegroundService(toForegroundService);
					}
				} else {
					try {
						Intent popFlagOverlay = new Intent(familySmile, AppFilteringService.class);
						int FLAG_GRANT_READ_URI_PERMISSION = 1;
						popFlagOverlay.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
						// Here 1 << 6 = 64 is added to the intent flags, giving 65 on the intent
						// rather than in an extra.
						int REFRESH_WHITELIST = FLAG_GRANT_READ_URI_PERMISSION << 6;
						popFlagOverlay.addFlags(REFRESH_WHITELIST);
						startService(popFlagOverlay);

						if (DeviceUtils.isAtLeastLollipop()) {
							Intent intentAcs = new Intent(familySmile, FSAccessibilityService.class);
							intentAcs.setFlags(FLAG_GRANT_READ_URI_PERMISSION);
							startService(intentAcs);
						}
					} catch (Throwable e) {
						// Ignore exceptions
					}
				}
				// The schedule is refreshed only after a successful rule fetch.
				familySmile.refreshSchedule();
			} else {
				// A failed fetch is only logged; no retry is scheduled.
				Log.w("NS_FamilySmile", "response: " + requestResult.responseCode);
			}
		}
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return this.binder;
	}
}
