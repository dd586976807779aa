package com.lanretix.familysmile.mvno;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to local clients; it can hold the service that returned it.
 */
public final class LocalBinder extends Binder {
    private Service service;

    public LocalBinder() {
    }

    public LocalBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return this.service;
    }
}
