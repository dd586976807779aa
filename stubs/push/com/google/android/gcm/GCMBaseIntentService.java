/*
 * Stand-in for the old Google Cloud Messaging client's GCMBaseIntentService (Google's push
 * services cannot be had in this build). It dispatches the intents GCM delivered: a message
 * (RECEIVE) to a(Context, Intent) with the application context, and a REGISTRATION result to
 * b(registrationId), a(errorId) or a() (unregistered).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            a(getApplicationContext(), intent);
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                b(registrationId);
            } else if (error != null) {
                a(error);
            } else if (intent.getStringExtra("unregistered") != null) {
                a();
            }
        }
    }

    /** A message arrived. */
    protected abstract void a(Context context, Intent intent);

    /** Registration succeeded with this id. */
    protected abstract void b(String registrationId);

    /** Registration failed with this error id. */
    protected abstract void a(String errorId);

    /** The app was unregistered. */
    protected abstract void a();
}
