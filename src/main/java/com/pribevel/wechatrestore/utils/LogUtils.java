/*
 * Writes debug messages to Android's log under the tag "WxR".
 */
package com.pribevel.wechatrestore.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "WxR";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
