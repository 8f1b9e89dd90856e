package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Clears the in-app browser's cookies, ending the sessions the user opened in it.
 */
public class CookiesUtils {

    /**
     * Clears every cookie in the app's WebView cookie store, not just those of one site.
     */
    public static void removeAllCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        // The null callback means the result of the removal is not waited for.
        cookieManager.removeAllCookies(null);
        // Writes the emptied store to disk now, so the removal survives the process ending.
        cookieManager.flush();
    }
}
