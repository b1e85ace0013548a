package com.pribevel.wechatrestore.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pribevel.wechatrestore.server.AppServerStub;
import com.pribevel.wechatrestore.utils.AppExecutors;
import com.pribevel.wechatrestore.utils.CacheUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the user and Android in tests: the server stand-in, the app's threads, dialogs and the
 * answers to permission requests. Each test begins with no login, as a new install does.
 */
public abstract class AppTestSupport {

    static AppServerStub server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AppServerStub(AppServerStub.DEFAULT_PORT, new File("stubs/configs.properties"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void notLoggedIn() {
        WxRApplication.setLogined(false);
    }

    /**
     * Runs the main looper and the DB thread in turn until a chain that crosses them is done.
     */
    static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch dbIdle = new CountDownLatch(1);
            AppExecutors.runDbThread(dbIdle::countDown);
            try {
                dbIdle.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static StartActivity launch(Intent intent) {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Launches StartActivity, agrees to the privacy policy and answers the permission alert: with
     * grant, "去授权" and Android's request granted, else the alert's "取消".
     */
    static StartActivity launchThroughPermissions(Intent intent, boolean grant) {
        StartActivity activity = launch(intent);
        click(BUTTON_POSITIVE);
        click(grant ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
        if (grant) {
            answerPermissionRequest(activity, true);
        }
        settle();
        return activity;
    }

    static final int BUTTON_POSITIVE = Dialog.BUTTON_POSITIVE;
    static final int BUTTON_NEGATIVE = Dialog.BUTTON_NEGATIVE;

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The latest dialog's message: an AlertDialog's message or a MaterialDialog's content.
     */
    static String dialogText() {
        Dialog dialog = latestDialog();
        TextView text = dialog instanceof MaterialDialog ? ((MaterialDialog) dialog).getContentView()
                : (TextView) dialog.findViewById(android.R.id.message);
        return text.getText().toString();
    }

    static void click(int button) {
        Dialog dialog = latestDialog();
        if (dialog instanceof MaterialDialog) {
            ((MaterialDialog) dialog).getActionButton(button == BUTTON_POSITIVE ? DialogAction.POSITIVE : DialogAction.NEGATIVE).performClick();
        } else {
            ((AlertDialog) dialog).getButton(button).performClick();
        }
        settle();
    }

    /**
     * Answers the permission request that the activity started, as Android's dialog would.
     */
    static void answerPermissionRequest(Activity activity, boolean grant) {
        settle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        settle();
    }

    static SharedPreferences cache() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(CacheUtil.PREFS_NAME, 0);
    }
}
