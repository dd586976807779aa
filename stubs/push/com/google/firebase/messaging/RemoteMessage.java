/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's push services cannot be had in
 * this build). Written from the callers: only the data map of a push is read.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    /**
     * Takes a ready map, unlike Firebase, whose RemoteMessage is built from a Bundle.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
