package com.pribevel.wechatrestore.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pribevel.wechatrestore.ui.WxRApplication;

public class PublicUtil {

    /**
     * The manifest meta-data value of the given name, or null when there is none. A numeric value
     * such as "360" is stored by Android as a number, so it is returned as its text.
     */
    public static String metadata(String name) {
        try {
            ApplicationInfo info = WxRApplication.getContext().getPackageManager()
                    .getApplicationInfo(getAppPackage(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(name);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppPackage() {
        return WxRApplication.getContext().getPackageName();
    }
}
