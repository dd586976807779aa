/*
 * Reacts to push messages whose "message" extra names a server action: refetching all rules, the
 * app, URL or schedule rule, or uploading the installed app list. Each fetch builds a request with
 * the stored affiliate key and, for single rules, the hash saved in that rule's preferences. A
 * fetch that returns HTTP 200 is applied through the FamilySmile application, and most fetches
 * then restart the filtering services. Registration callbacks keep the stored registration ID
 * current, and unregistration is handed to the application.
 */
package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.filter.AppListRequest;
import app.filter.GetAllRuleClient;
import app.filter.RequestTarget;
import app.filter.RuleRequest;
import app.filter.ServiceNameRequest;
import app.filter.SettingsResult;
import app.filter.XmlRequestTask;
import com.google.android.gcm.GCMBaseIntentService;
import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;
import com.lanretix.familysmile.mvno.appwatch.FSAccessibilityService;
import com.lanretix.familysmile.mvno.telwatch.TelFilteringService;
import util.DeviceUtils;

public class GCMIntentService extends GCMBaseIntentService {
	// プロジェクト番号
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
	@Override
	protected final void onMessage(Context context, Intent intent) {
		String msg = intent.getStringExtra("message");

		// A missing or empty message is ignored before the context is cast or any request is
		// built.
		if (msg == null || msg.equals("")) {
			return;
		}

		FamilySmile f = (FamilySmile)context;
		// A single request returns every rule set at once, so it is applied with applyRules on the
		// plural requests field.
		if ("getAllRule".equals(msg)) {
			RuleRequest req = new RuleRequest();
			req.affiliateKey = SettingsStore.requireInstance().getAffiliateKey();
			SettingsResult res = f.fetchAllRules(req, SettingsStore.requireInstance().getServerUrl());
			// Any code other than 200 falls through to default, which does nothing: no rule is
			// applied and no service is started.
			switch (res.responseCode) {
			case 200:
				f.applyRules(res.requests);
				// サービス稼働調整
				Intent timeIntent = new Intent(f, AppFilteringService.class);
				// The services are restarted only after the rules are applied, so they start
				// against the new settings; these flag values are passed as they are.
				timeIntent.setFlags(1);
				timeIntent.addFlags(64);
				startService(timeIntent);
				// サービス稼働調整
				if (DeviceUtils.isAtLeastLollipop()) {
					Intent daIntent = new Intent(f, FSAccessibilityService.class);
					daIntent.setFlags(1);
					startService(daIntent);
				}
				Intent telIntent = new Intent(f, TelFilteringService.class);
				telIntent.setFlags(1);
				startService(telIntent);
				// The schedule is refreshed last, after all services have been started with the
				// new rules.
				f.refreshSchedule();
				break;
			default:
				break;
			}
		} else if ("getApp".equals(msg)) {
			ServiceNameRequest req = new ServiceNameRequest();
			req.affiliateKey = SettingsStore.requireInstance().getAffiliateKey();
			// The hash saved in the app settings preferences goes with the request; when none has
			// been stored it defaults to "".
			req.hash = DeviceUtils.getPreferences(f, "SHARED_PREFS_APP_SETTINGS").getString("Hash", "");
			// The endpoint is the configured server URL with the action's path appended, and the
			// reply is cast to SettingsResult.
			SettingsResult res = (SettingsResult) new GetAllRuleClient(SettingsStore.requireInstance().getServerUrl()
					+ "/manage/service/getApp.php", RequestTarget.APP).send(req);
			switch (res.responseCode) {
			case 200:
				f.applyRule(res.request);
				// サービス稼働調整
				Intent appIntent = new Intent(f, AppFilteringService.class);
				appIntent.setFlags(1);
				startService(appIntent);
				// サービス稼働調整
				if (DeviceUtils.isAtLeastLollipop()) {
					Intent daIntent = new Intent(f, FSAccessibilityService.class);
					startService(daIntent);
				}
				break;
			default:
				break;
			}
		
		} else if ("getUrl".equals(msg)) {
			
			ServiceNameRequest req = new ServiceNameRequest();
			req.affiliateKey = SettingsStore.requireInstance().getAffiliateKey();
			req.hash = DeviceUtils.getPreferences(f, "SHARED_PREFS_URL_SETTINGS").getString("Hash", "");
			SettingsResult res = (SettingsResult) new GetAllRuleClient(SettingsStore.requireInstance().getServerUrl()
					+ "/manage/service/getUrl.php", RequestTarget.URL).send(req);
			switch (res.responseCode) {
			case 200:
				// A URL rule is only applied, and no filtering service is restarted.
				f.applyRule(res.request);
				break;
			default:
				break;
			}
		} else if ("getSchedule".equals(msg)) {
			
			ServiceNameRequest req = new ServiceNameRequest();
			req.affiliateKey = SettingsStore.requireInstance().getAffiliateKey();
			req.hash = DeviceUtils.getPreferences(f, "SHARED_PREFS_SCHEDULE_SETTINGS").getString("Hash", "");
			SettingsResult res = (SettingsResult) new GetAllRuleClient(SettingsStore.requireInstance().getServerUrl()
					+ "/manage/service/getSchedule.php", RequestTarget.SCHEDULE).send(req);
			// A schedule change runs the same restart sequence as getAllRule, ending with
			// refreshSchedule.
			switch (res.responseCode) {
			case 200:
				f.applyRule(res.request);
				// サービス稼働調整
				Intent timeIntent = new Intent(f, AppFilteringService.class);
				timeIntent.setFlags(1);
				timeIntent.addFlags(64);
				startService(timeIntent);
				// サービス稼働調整
				if (DeviceUtils.isAtLeastLollipop()) {
					Intent daIntent = new Intent(f, FSAccessibilityService.class);
					daIntent.setFlags(1);
					startService(daIntent);
				}
				Intent telIntent = new Intent(f, TelFilteringService.class);
				telIntent.setFlags(1);
				startService(telIntent);
				f.refreshSchedule();
				break;
			default:
				break;
			}
		
		} else if ("sendApp".equals(msg)) {
			
			AppListRequest req = new AppListRequest();
			req.affiliateKey = SettingsStore.requireInstance().getAffiliateKey();
			req.version = f.getAppVersion();
			
			// The upload carries the app version and installed app list; its reply is not read
			// here.
			final XmlRequestTask async = new XmlRequestTask(SettingsStore.requireInstance().getServerUrl()+"/manage/service/sendApp.php", RequestTarget.APP);
			req.apps = f.getInstalledApps();
			async.send(req);
		} else {
			
			// 不明
			Log.i("NS_FamilySmile", "Unknown Message received" + msg);
		}
	}

	@Override
	protected final void onRegistered(String regId) {
		// RegistrationID取得成功
		FamilySmile app = (FamilySmile)getApplicationContext();
		// The ID is written only when it differs from the one the application reports and passes
		// isValidRegistrationId.
		if (!app.getRegistrationId().equals(regId)) {
			
			if (FamilySmile.isValidRegistrationId(regId)) {
				
				SharedPreferences settings = DeviceUtils.getPreferences(
						app.getApplicationContext(), "SHARED_PREFS_REGID");
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("REGID", regId);
				// commit writes synchronously, so the new ID is stored before the callback
				// returns.
				editor.commit();
			}
		}		
	}

	@Override
	protected final void onError(String errorId) {
		// RegistrationID取得失敗
		Log.w("NS_FamilySmile", "Failed to obtain a RegistrationID. [" + errorId +"]");
		
	}

	@Override
	protected final void onUnregistered() {
		Log.i("NS_FamilySmile", "RegistrationID is unregistered.");
		FamilySmile f = (FamilySmile)getApplicationContext();
		f.handleUnregistered();
	}
}
