/*
 * A stateless receiver that ignores the intent's action and casts the application context to
 * FamilySmile, so it depends on FamilySmile being the app's Application class.
 */
package com.lanretix.familysmile.mvno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the screen unlock and lets the application report the schedule block state.
 */
public class UserPresentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ((FamilySmile) context.getApplicationContext()).notifyBlockState();
    }
}
