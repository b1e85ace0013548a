/*
 * Keeps server configs and the login in the SharedPreferences file "cache". init must run first,
 * because both setters use the static preferences that init sets.
 */
package com.pribevel.wechatrestore.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribevel.wechatrestore.http.response.LoginData;

import java.util.Map;

/**
 * What the app keeps between starts: the server's configs and the login, in SharedPreferences.
 */
public class CacheUtil {

    public static final String PREFS_NAME = "cache";
    /**
     * Each config is stored under this prefix, e.g. server key "a" becomes "config.a", so configs
     * cannot overwrite the login keys.
     */
    public static final String CONFIG_PREFIX = "config.";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_PASSWORD = "password";

    static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setConfigs(Map<String, String> configs) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, String> config : configs.entrySet()) {
            editor.putString(CONFIG_PREFIX + config.getKey(), config.getValue());
        }
        // One editor applies all entries together, and apply writes the file in the background.
        editor.apply();
    }

    /**
     * The password is passed in separately because LoginData carries only the username and token.
     */
    public static void setLoginData(LoginData loginData, String password) {
        preferences.edit()
                .putString(KEY_USERNAME, loginData.getUsername())
                .putString(KEY_TOKEN, loginData.getToken())
                .putString(KEY_PASSWORD, password)
                .apply();
    }
}
