package com.lanretix.familysmile.mvno.downloads;

import android.os.Binder;

/**
 * Binder giving bound clients access to the download service.
 */
final class DownloadBinder extends Binder {

    // The bound download service.
    final DownloadsServiceV11 service;

    /**
     * Clients reach the service through this field, so only in-process binding works.
     */
    DownloadBinder(DownloadsServiceV11 service) {
        this.service = service;
    }
}
