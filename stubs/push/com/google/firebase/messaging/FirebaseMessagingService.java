/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google's push services cannot
 * be had in this build). The delivered intent's String extras become the push's data map and are
 * handed to onMessageReceived; an intent with message_type "deleted_messages" reports dropped
 * messages through onDeletedMessages instead.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages();
            } else {
                // Every String extra becomes data here, message_type included, while Firebase's
                // getData leaves out its own keys such as from, collapse_key and those beginning
                // google. or gcm.
                Map<String, String> data = new HashMap<String, String>();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        if (value instanceof String) {
                            data.put(key, (String) value);
                        }
                    }
                }
                onMessageReceived(new RemoteMessage(data));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }
}
