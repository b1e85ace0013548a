/*
 * Keeps process-wide state in static fields: the application context, an atomic login flag, and
 * the Room database. onCreate sets the context first, initializes the cache and permission-page
 * helpers, configures the analytics and crash-reporting SDKs with the channel read from manifest
 * metadata, and then builds the database. The static getters return null until onCreate has run.
 */
package com.pribevel.wechatrestore.ui;

import android.app.Application;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.pribevel.wechatrestore.core.database.AppDatabase;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.PermissionPageUtils;
import com.pribevel.wechatrestore.utils.PublicUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class WxRApplication extends Application {

            //全局Context，在整个应用程序的生命周期内都存在，直到应用程序结束。
        static Context context;

        /**
         * Atomic because StartActivity sets it from a background thread and reads it on the UI
         * thread. It starts false, so every new process has to log in again.
         */
        static AtomicBoolean logined = new AtomicBoolean(false);
        static AppDatabase appDatabase;

        public static AppDatabase getDatabase() {
                        return appDatabase;
        }


            public static boolean isLogin() {
                        return logined.get();
            }

            public static void setLogined(boolean newvalue) {
                        logined.set(newvalue);
            }

            @Override
            public void onCreate() {
                        // Assigned before the helper init calls so that they receive a non-null
                        // context.
                        this.context = this;
                        super.onCreate();

                        CacheUtil.init(context);

                        PermissionPageUtils.init(context);

                        String channel = PublicUtil.metadata("UMENG_CHANNEL");
                        // The channel value "360" is rewritten to "q360" before it is passed to
                        // both the analytics and the crash-reporting setup, so both record the
                        // same name.
                        if ("360".equals(channel)) {
                                    channel = "q360";
                        }
                        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", channel, UMConfigure.DEVICE_TYPE_PHONE, "");
                        MobclickAgent.setCatchUncaughtExceptions(true); // use false to disable


                        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);


                        UMConfigure.setLogEnabled(false);

                        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
                        CrashReport.setAppChannel(getApplicationContext(),channel);
                        CrashReport.setAppPackage(getApplicationContext(),PublicUtil.getAppPackage());
                        CrashReport.setAppVersion(getApplicationContext(),"u1_1");

                        // build() does not open the database file; Room opens it on first access.
                        appDatabase = Room.databaseBuilder(getApplicationContext(), AppDatabase.class, "file_convert")
                                .fallbackToDestructiveMigration() //迁移数据库如果发生错误，将会重新创建数据库，而不是发生崩溃
                                .build();
            }

        public static Context getContext() {
                        return context;
        }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // 安装多dex
        MultiDex.install(this);
    }

}
