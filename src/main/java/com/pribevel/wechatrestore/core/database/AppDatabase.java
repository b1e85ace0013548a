package com.pribevel.wechatrestore.core.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

/**
 * The app's Room database "file_convert", built by WxRApplication.
 */
@Database(entities = {ConvertRecord.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
}
