/*
 * Sends a registration token to the settings server on whatever thread runs it, and skips the send
 * when the same token is already stored. The request carries the affiliate key from SettingsStore
 * and goes to the server URL plus a fixed path. Only a completed send updates the stored token, so
 * after a failure the token still differs from the stored one and will be sent again when it next
 * arrives.
 */
package com.lanretix.familysmile.mvno;

import android.content.SharedPreferences;
import app.filter.SettingsResult;
import app.filter.ServiceValueRequest;
import app.filter.XmlRequestTask;
import util.DeviceUtils;

final class RegIdSender implements Runnable {
    final TokenCallback tokenListener;
    final String token;
    
    RegIdSender(TokenCallback callback, String token) {
        this.tokenListener = callback;
        this.token = token;
    }
    
    @Override
    public final void run() {
        FamilySmile application = (FamilySmile)this.tokenListener.service.getApplicationContext();
        // An equal stored token means nothing is sent.
        boolean alreadySent = DeviceUtils.getPreferences(application.getApplicationContext(), "SHARED_PREFS_REGID").getString("REGID", "").equals(this.token);
        if (!alreadySent) {
       
            String token = this.token;
            
            SettingsStore settings = SettingsStore.requireInstance();
            String affiliateKey = settings.getAffiliateKey();
            ServiceValueRequest serviceValueRequest = new ServiceValueRequest();
            serviceValueRequest.affiliateKey = affiliateKey;
            serviceValueRequest.regId = token;
            
            String url = settings.getServerUrl() + "/manage/service/sendRegId.php";
            XmlRequestTask sender = new XmlRequestTask(url);
     
            // Up to 5 attempts, 2 seconds apart; the token is stored only after a successful send
            boolean sent = true;
            for (int tries = 1; tries <= 5; ++tries) {
                SettingsResult result = (SettingsResult) sender.send(serviceValueRequest);
                // Failure means the request did not succeed or the server did not answer 200.
                if ((!result.succeeded) || (result.responseCode != 200)) {
                    // Trace: failures on tries 1 to 4 each sleep 2000 ms and continue, and a
                    // failure on try 5 sets sent to false. A success on any try falls through to
                    // break with sent still true. The worst case spends 8 s in sleeps.
                    if (tries != 5) {
                        try {
                            Thread.sleep(2000L); continue;
                        }
                        catch (InterruptedException e) {
                            // Restores the interrupt flag; the loop then breaks and gives up with
                            // sent false.
                            Thread.currentThread().interrupt();
                            sent = false;
                        }
                    }
                    else
                    {
                        sent = false;}
                }
               
                break;
            }
      
            if (sent) {
                SharedPreferences preferences = DeviceUtils.getPreferences(application.getApplicationContext(), "SHARED_PREFS_REGID");
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("REGID", this.token);
                // commit writes synchronously, and TokenCallback runs this on its own thread, so
                // the main thread does not wait.
                editor.commit();
            }
        }
    }
}
