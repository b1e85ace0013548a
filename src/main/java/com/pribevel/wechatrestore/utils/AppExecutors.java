package com.pribevel.wechatrestore.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's background threads: one thread for database and server work, whose tasks run in
 * order, and a pool for work that may run side by side.
 */
public class AppExecutors {

    private static final Executor dbThread = Executors.newSingleThreadExecutor();
    private static final Executor multi = Executors.newCachedThreadPool();

    public static void runDbThread(Runnable runnable) {
        dbThread.execute(runnable);
    }

    public static void runOnMulti(Runnable runnable) {
        multi.execute(runnable);
    }
}
