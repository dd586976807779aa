/*
 * Carries one download's details; contentLength defaults to -1 until set.
 */
package com.lanretix.familysmile.mvno;

final class DownloadInfo {

    String url;
    String userAgent;
    String contentDisposition;
    String mimeType;
    long contentLength = -1;

}
