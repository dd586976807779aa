/*
 * Receives a Firebase instance ID result and, when an affiliate key is set, starts a new thread
 * running RegIdSender with the token. This keeps the network requests and retry sleeps off the
 * callback's thread.
 */
package com.lanretix.familysmile.mvno;

import android.content.SharedPreferences;
import android.util.Log;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;
import util.DeviceUtils;

final class TokenCallback implements OnSuccessListener<InstanceIdResult> {
    final RegistrationIntentService service;

    @Override
    public final void onSuccess(InstanceIdResult tokenResult) {
        try {
            String token = tokenResult.getToken();
            // With an empty key nothing is sent or stored.
            if (!SettingsStore.requireInstance().getAffiliateKey().equals("")) {
                new Thread(new RegIdSender(this, token)).start();
            }
        } catch (Exception e) {
            Log.e("NS_FamilySmile", "Failed to get token=", e);
            SharedPreferences preferences = DeviceUtils.getPreferences(this.service.getApplicationContext(), "SHARED_PREFS_REGID");
            // The flag that asks for a token fetch after boot completes is set only in direct boot
            // mode.
            if (preferences.getBoolean("is_directboot_mode", false)) {
                preferences.edit().putBoolean("get_token_after_boot_completed", true).commit();
            }
        }
    }

    TokenCallback(RegistrationIntentService registrationIntentService) {
        super();
        this.service = registrationIntentService;
    }
}
