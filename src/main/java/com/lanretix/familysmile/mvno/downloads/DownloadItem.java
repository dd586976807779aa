/*
 * Holds the data for one download. An instance is either built empty and filled from a database
 * row or given only an id, or built from the extras of a start intent. The intent constructor
 * chooses where the file name and size come from: from Android Q on, the name and content URI are
 * taken from extras; on older versions the name is derived, from a timestamp for data URLs and
 * guessed from the URL and headers otherwise. The state field is a bit set tested here and by the
 * service.
 */
package com.lanretix.familysmile.mvno.downloads;

import android.content.Intent;
import android.util.Log;
import android.webkit.URLUtil;

import util.DataUri;
import util.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class DownloadItem
{

    DownloadItem()
    {
    }

    DownloadItem(Intent intent)
    {
        boolean flag = false;
        originalUrl = url = URLUtil.stripAnchor(intent.getStringExtra("url"));
        if (DeviceUtils.isAtLeastQ())
        {
            fileName = intent.getStringExtra("title");
        }
        String s = url;
        if (s != null && URLUtil.isDataUrl(s))
        {
            flag = true;
        }
        // For a data URL the MIME type and size come from the decoded payload, not the extras; if
        // parsing throws, the failure is only logged and the fields not yet set keep their
        // defaults (null or 0).
        if (flag)
        {
            try
            {
                dataUrl = new DataUri(url);
                mimeType = dataUrl.getMimeType();
                if (!DeviceUtils.isAtLeastQ())
                {
                    String extension = dataUrl.getExtension();
                    // With no extension known, a data URL file before Q is named with the
                    // millisecond timestamp plus .dat.
                    if (extension == null)
                    {
                        extension = "dat";
                    }
                    fileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S").format(new Date()) + "." + extension;
                }
                totalSize = dataUrl.getData().length;
            }
            catch (IOException ioexception)
            {
                Log.w("NS_FamilySmile", ioexception + "Failed to parse data URL : " + url);
            }
        } else
        {
            if (!DeviceUtils.isAtLeastQ())
            {
                fileName = URLUtil.guessFileName(url, intent.getStringExtra("content_disposition"), intent.getStringExtra("mime_type"));
            }
            mimeType = intent.getStringExtra("mime_type");
            // A missing content_length extra leaves totalSize at 0.
            totalSize = intent.getLongExtra("content_length", 0L);
        }
        destination = intent.getStringExtra("dest");
        userAgent = intent.getStringExtra("user_agent");
        cookies = intent.getStringExtra("cookies");
        if (DeviceUtils.isAtLeastQ())
        {
            contentUri = intent.getStringExtra("uri");
        }
    }

    @Override
    public final String toString()
    {
        return (new StringBuilder("Url[")).append(url).append("], ").append("Original Url[").append(originalUrl).append("], ").append("File[").append(fileName).append("], ").append("Dest[").append(destination).append("], ").append("UserAgent[").append(userAgent).append("], ").append("DataUrl[").append(dataUrl).append("], ").append("TotalSize[").append(totalSize).append("], ").append("MimeType[").append(mimeType).append("]").append("ContentUri[").append(contentUri).append("]").toString();
    }

    final File getFile()
    {
        return new File(destination, fileName);
    }

    final boolean isCompleted()
    {
        // Tests only bit 0x200, so a state of 0x201 counts as completed and 0x100 does not.
        return 512 == (state & 0x200);
    }

    final boolean isDataUrl()
    {
        return null != url && URLUtil.isDataUrl(url);
    }

    long id;
    long downloadedBytes;
    long lastModified;
    int state;
    String url;
    String originalUrl;
    String fileName;
    DataUri dataUrl;
    String mimeType;
    long totalSize;
    String destination;
    String userAgent;
    String cookies;
    String contentUri;
}
