package com.lanretix.familysmile.mvno;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.lanretix.familysmile.net.SendRequest;
import com.lanretix.familysmile.net.api.AccountRequest;
import com.lanretix.familysmile.net.api.AllRuleRequest;
import com.lanretix.familysmile.net.api.ApiResponse;
import com.lanretix.familysmile.net.api.PostRequest;
import com.lanretix.familysmile.net.api.RequestCategory;
import com.lanretix.familysmile.net.api.SendAppRequest;
import com.lanretix.familysmile.mvno.appwatch.AppFilteringService;
import com.lanretix.familysmile.mvno.appwatch.FSAccessibilityService;
import com.lanretix.familysmile.mvno.telwatch.TelFilteringService;
import com.lanretix.familysmile.util.AppSettings;

/**
 * Receives push messages whose "message" extra names which rule set to refetch from the server;
 * each fetch is acted on only when the server answers 200.
 */
public class GCMIntentService extends GCMBaseIntentService {
	// プロジェクト番号
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}
	@Override
	protected final void a(Context context, Intent intent) {
		String msg = intent.getStringExtra("message");

		// Null or empty messages are dropped before the context cast and before any request is
		// built.
		if (msg == null || msg.equals("")) {
			return;
		}

		FamilySmile f = (FamilySmile)context;
		if ("getAllRule".equals(msg)) {
			AllRuleRequest req = new AllRuleRequest();
			req.accountId = Account.getInstance().getAccountId();
			req.accountKey = Account.getInstance().getAccountKey();
			ApiResponse res = f.requestAllRules(req, Account.getInstance().getServerUrl());
			// Any status other than 200 is ignored with no retry, so the rules stay as they were
			// until the next push.
			switch (res.statusCode) {
			case 200:
				f.applyRules(res.allRules);
				// サービス稼働調整
				Intent timeIntent = new Intent(f, AppFilteringService.class);
				// The flags differ by branch: 1|64 here and in getSchedule, only 1 for getApp.
				// Keep getAllRule and getSchedule in step.
				timeIntent.setFlags(1);
				timeIntent.addFlags(64);
				startService(timeIntent);
				// サービス稼働調整
				if (AppSettings.isAccessibilityServiceSupported()) {
					Intent daIntent = new Intent(f, FSAccessibilityService.class);
					daIntent.setFlags(1);
					startService(daIntent);
				}
				Intent telIntent = new Intent(f, TelFilteringService.class);
				telIntent.setFlags(1);
				startService(telIntent);
				// Runs only after all three service starts, so the refreshed state reflects the
				// newly applied rules.
				f.refreshFilteringState();
				break;
			default:
				break;
			}
		} else if ("getApp".equals(msg)) {
			AccountRequest req = new AccountRequest();
			req.accountId = Account.getInstance().getAccountId();
			ApiResponse res = f.requestAppRules(req);
			switch (res.statusCode) {
			case 200:
				// The getApp path starts only the app and accessibility services, not the
				// telephone service.
				f.applyRules(res.rules);
				// サービス稼働調整
				Intent appIntent = new Intent(f, AppFilteringService.class);
				appIntent.setFlags(1);
				startService(appIntent);
				// サービス稼働調整
				if (AppSettings.isAccessibilityServiceSupported()) {
					Intent daIntent = new Intent(f, FSAccessibilityService.class);
					startService(daIntent);
				}
				break;
			default:
				break;
			}
		
		} else if ("getUrl".equals(msg)) {
			
			AccountRequest req = new AccountRequest();
			req.accountId = Account.getInstance().getAccountId();
			ApiResponse res = f.requestUrlRules(req);
			switch (res.statusCode) {
			case 200:
				f.applyRules(res.rules);
				break;
			default:
				break;
			}
		} else if ("getSchedule".equals(msg)) {
			
			AccountRequest req = new AccountRequest();
			req.accountId = Account.getInstance().getAccountId();
			ApiResponse res = f.requestSchedule(req);
			switch (res.statusCode) {
			case 200:
				f.applyRules(res.rules);
				// サービス稼働調整
				Intent timeIntent = new Intent(f, AppFilteringService.class);
				timeIntent.setFlags(1);
				timeIntent.addFlags(64);
				startService(timeIntent);
				// サービス稼働調整
				if (AppSettings.isAccessibilityServiceSupported()) {
					Intent daIntent = new Intent(f, FSAccessibilityService.class);
					daIntent.setFlags(1);
					startService(daIntent);
				}
				Intent telIntent = new Intent(f, TelFilteringService.class);
				telIntent.setFlags(1);
				startService(telIntent);
				f.refreshFilteringState();
				break;
			default:
				break;
			}
		
		} else if ("sendApp".equals(msg)) {
			
			SendAppRequest req = new SendAppRequest();
			req.accountId = Account.getInstance().getAccountId();
			
			// The path is appended to the stored server URL, so that URL must not end with a
			// slash.
			final SendRequest async = new PostRequest(Account.getInstance().getServerUrl()+"/manage/service/sendApp.php", RequestCategory.APP);
			req.installedApps = f.getInstalledApps();
			req.appStates = f.getAppStates();
			// This request comes from a push, not from the user.
			req.manual = false;
			async.send(req);
		} else {
			
			// 不明
			Log.i("NS_FamilySmile", "Unknown Message received" + msg);
		}
	}

	@Override
	protected final void b(String regId) {
		// RegistrationID取得成功
		FamilySmile app = (FamilySmile)getApplicationContext();
		// An ID equal to the stored one causes no write, and an invalid new ID leaves the old one
		// in place.
		if (!app.getRegistrationId().equals(regId)) {
			
			if (FamilySmile.isValidRegistrationId(regId)) {
				
				SharedPreferences settings = AppSettings.getPreferences(
						app.getApplicationContext(), "SHARED_PREFS_REGID");
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("REGID", regId);
				editor.commit();
			}
		}		
	}

	@Override
	protected final void a(String errorId) {
		// RegistrationID取得失敗
		Log.w("NS_FamilySmile", "Failed to obtain a RegistrationID. [" + errorId +"]");
		
	}

	@Override
	protected final void a() {
		Log.i("NS_FamilySmile", "RegistrationID is unregistered.");
		// The unregistered case is left entirely to the application object.
		FamilySmile f = (FamilySmile)getApplicationContext();
		f.handleUnregistered();
	}
}
