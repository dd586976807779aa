/*
 * Requests the Firebase instance ID on the IntentService worker thread and passes a successful
 * result to TokenCallback. If the request throws while the stored direct-boot flag is set, it
 * records that the token must be fetched once boot completes.
 */
package com.lanretix.familysmile.mvno;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import util.DeviceUtils;

public class RegistrationIntentService extends IntentService {

	public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

	@Override
	protected final void onHandleIntent(Intent intent) {
        try {
            // Only success is listened for, so a task that fails later produces no callback.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new TokenCallback(this));
        } catch(Exception e) {
            Log.e("NS_FamilySmile", "Failed to get token=", e);
            SharedPreferences prefs = DeviceUtils.getPreferences(getApplicationContext(), "SHARED_PREFS_REGID");
            if (prefs.getBoolean("is_directboot_mode", false)) {
                prefs.edit().putBoolean("get_token_after_boot_completed", true)
                        .commit();
            }
        }
    }
}
