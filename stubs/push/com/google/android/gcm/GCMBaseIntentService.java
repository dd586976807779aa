/*
 * Stand-in for the old Google Cloud Messaging client's GCMBaseIntentService (Google's push
 * services cannot be had in this build). It dispatches the intents GCM delivered: a message
 * (RECEIVE) to onMessage(Context, Intent) with the application context, and a REGISTRATION result to
 * onRegistered(registrationId), onError(errorId) or onUnregistered().
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    /**
     * Sender ids are ignored in this stub; the GCM library keeps them.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Every RECEIVE goes to onMessage here; the GCM library sends deleted-messages notices to
        // onDeletedMessages instead.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(getApplicationContext(), intent);
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                onRegistered(registrationId);
            } else if (error != null) {
                onError(error);
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered();
            }
        }
    }

    /** A message arrived. */
    protected abstract void onMessage(Context context, Intent intent);

    /** Registration succeeded with this id. */
    protected abstract void onRegistered(String registrationId);

    /** Registration failed with this error id. */
    protected abstract void onError(String errorId);

    /** The app was unregistered. */
    protected abstract void onUnregistered();
}
