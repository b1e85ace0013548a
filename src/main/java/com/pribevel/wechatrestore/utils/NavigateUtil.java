/*
 * Starts the app's screens from a given activity.
 */
package com.pribevel.wechatrestore.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pribevel.wechatrestore.constants.AbilityEnum;
import com.pribevel.wechatrestore.ui.ConvertFileSelectActivity;
import com.pribevel.wechatrestore.ui.MainActivity;

import java.util.ArrayList;

public class NavigateUtil {

    public static void goMainActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    /**
     * Opens the conversion screen with the ability and the files' paths; extras, when not null,
     * are added to its intent.
     */
    public static void goConvertFileSelectActivity(Activity activity, AbilityEnum ability, ArrayList<String> paths, Bundle extras) {
        // The ability goes in as a Serializable, as every enum is, and the paths go in as a string
        // list, under the keys ConvertFileSelectActivity reads back.
        Intent intent = new Intent(activity, ConvertFileSelectActivity.class)
                .putExtra(ConvertFileSelectActivity.EXTRA_ABILITY, ability)
                .putStringArrayListExtra(ConvertFileSelectActivity.EXTRA_PATHS, paths);
        if (extras != null) {
            // Added after the two extras, so an extras key "ability" or "paths" would replace
            // them.
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }
}
