package com.pribevel.wechatrestore.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribevel.wechatrestore.ui.WxRApplication;

import java.util.UUID;

/**
 * The device's user: an id and a password, each made once at random and kept, so that every start
 * logs in as the same user.
 */
public class UserUtil {

    private static final String PREFS_NAME = "user";

    public static String getUsername() {
        return getOrCreate("username");
    }

    public static String getPassword() {
        return getOrCreate("password");
    }

    private static synchronized String getOrCreate(String key) {
        SharedPreferences preferences = WxRApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = preferences.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(key, value).commit();
        }
        return value;
    }
}
