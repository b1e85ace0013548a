package com.pribevel.wechatrestore.utils;

import android.content.Context;

/**
 * Keeps the app's context for opening the system's permission pages.
 */
public class PermissionPageUtils {

    static Context context;

    public static void init(Context context) {
        PermissionPageUtils.context = context;
    }
}
