/*
 * Turns a link offered by a page into a DownloadManager.Request that carries the page's user agent
 * and the WebView cookies for that URL, and saves into the app's own Downloads folder; the caller
 * still has to enqueue the returned request.
 */
package com.belvovio.ddna.controller.utils;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.belvovio.ddna.Bit4Application;

/**
 * Builds the system download of a file a page offers, with the page's cookies and user agent,
 * saved in the app's download folder.
 */
public final class DownloadManagerUtils {

    private DownloadManagerUtils() {
    }

    public static DownloadManager.Request createDownloadManagerRequest(String url, String userAgent,
                                                                       String contentDisposition, String mimetype) {
        // The guessed name is both the notification title and the file name on disk.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimetype);
        request.addRequestHeader("User-Agent", userAgent);
        String cookies = CookieManager.getInstance().getCookie(url);
        // getCookie gives null when the store has nothing for this URL; the header is then left
        // out rather than sent empty.
        if (cookies != null) request.addRequestHeader("Cookie", cookies);
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(Bit4Application.getAppContext(), Environment.DIRECTORY_DOWNLOADS, fileName);
        return request;
    }
}
