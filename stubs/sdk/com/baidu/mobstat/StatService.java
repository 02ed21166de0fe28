/*
 * Stand-in for Baidu Mobstat's StatService (the analytics SDK, which no registry serves).
 * Analytics is not rebuilt: it keeps the page that is showing, and nothing is sent anywhere.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    private static Context sCurrentPage;

    public static void onResume(Context context) {
        sCurrentPage = context;
    }

    public static void onPause(Context context) {
        if (sCurrentPage == context) {
            sCurrentPage = null;
        }
    }
}
