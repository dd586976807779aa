/*
 * Handles WebView download requests in two stages. If the MIME type matches an entry of
 * EmergencyUrls.hlsContentTypes, it first tries to hand the URL to another app through an
 * ACTION_VIEW intent. If no app accepts it, or the type is null or unmatched, the request goes to
 * the activity's storage check and download path.
 */
package com.lanretix.familysmile.mvno;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

final class DownloadStartListener implements DownloadListener {

    final BrowserWindow owner;

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        boolean isSupportPlayableContentType = false;
        if (mimeType != null) {
            String[] contentTypes = EmergencyUrls.hlsContentTypes;
            int count = contentTypes.length;
            for (int index = 0; index < count; ++index) {
                String contentType = contentTypes[index];
                // Spaces are stripped and case is ignored, so a type written "Video/ MP2T" would
                // equal an entry "video/mp2t".
                if (mimeType.replaceAll(" ", "").equalsIgnoreCase(contentType)) {
                    isSupportPlayableContentType = true;
                    break;
                }
            }
        }

        boolean launched = false;
        if (isSupportPlayableContentType) {
            Context context = this.owner.manager.getActivity();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

            try {
                context.startActivity(intent);
                launched = true;
            } catch (ActivityNotFoundException e) {
                launched = false;
            }

            if (launched) {
                return;
            }
        }

        // Reached for a null or unmatched type, or when no viewer app was found.
        this.owner.manager.getActivity().checkStorageAndDownload(url, userAgent, contentDisposition, mimeType, contentLength);
    }

    DownloadStartListener(BrowserWindow owner) {
        super();
        this.owner = owner;
    }
}
