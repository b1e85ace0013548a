/*
 * Shows the privacy policy and runs the agree or the disagree callback, depending on the button
 * pressed.
 */
package com.pribevel.wechatrestore.utils;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

public class PrivacyUtils {

    /**
     * The privacy policy, which can be left only by one of its two buttons.
     */
    public static void showPrivacyPolicyDialog(Activity activity, Runnable onAgree, Runnable onDisagree) {
        // Because the dialog cannot be cancelled, back presses and outside taps do not close it,
        // so it is left only through a button and that button's callback.
        new AlertDialog.Builder(activity)
                .setTitle("隐私政策")
                .setMessage("本软件会在本机存储用户数据，并生成用户ID以登录服务器；"
                        + "友盟统计和腾讯Bugly会收集设备信息，用于使用统计和崩溃报告。\n\n请阅读并同意后开始使用。")
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> onAgree.run())
                .setNegativeButton("不同意", (dialog, which) -> onDisagree.run())
                .show();
    }
}
