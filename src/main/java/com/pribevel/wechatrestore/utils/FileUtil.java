package com.pribevel.wechatrestore.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

public class FileUtil {

    /**
     * The extension with its dot, in lower case as FileTypeEnum lists them, or "" when the name
     * has none.
     */
    public static String getFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
    }

    /**
     * The file behind a file:// uri, or the path a content:// provider reports for it. When no
     * path can be had the uri's own path is used, which names no file on disk, so the caller sees
     * a file that does not exist. Never null.
     */
    public static File getFileFromUri(Uri uri, Context context) {
        if (uri == null) {
            return new File("");
        }
        String path = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                LogUtils.d("no path for " + uri + ": " + e);
            }
        }
        if (path == null) {
            path = uri.getPath();
        }
        return new File(path == null ? "" : path);
    }
}
