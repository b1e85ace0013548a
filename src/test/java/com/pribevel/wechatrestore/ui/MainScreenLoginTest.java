/*
 * Launches MainActivity without a login and checks its fragment's behaviour. The test answers the
 * "使用软件功能需授权" alert and Android's permission request, then checks the state text in the first
 * content child, the toast, the failure dialog and whether the screen closes.
 */
package com.pribevel.wechatrestore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.pribevel.wechatrestore.utils.UserUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's fragment asks for the login through LoginPermissionUtils when there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenLoginTest extends AppTestSupport {

    static MainActivity launchMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login runs across the DB thread and the main looper, so settle has to run before any
        // check.
        settle();
        return activity;
    }

    static String shownState(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void grantingLogsInAndStaysOnMainScreen() {
        MainActivity activity = launchMain();
        // Before any answer, the fragment shows "未登录".
        assertEquals("未登录", shownState(activity));
        assertTrue(dialogText().startsWith("使用软件功能需授权"));
        click(BUTTON_POSITIVE);
        // Granting starts a login against the server that AppTestSupport started.
        answerPermissionRequest(activity, true);

        assertTrue(WxRApplication.isLogin());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已登录", shownState(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void decliningOrRefusingClosesMainScreen() {
        MainActivity declined = launchMain();
        click(BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());

        MainActivity refused = launchMain();
        click(BUTTON_POSITIVE);
        answerPermissionRequest(refused, false);
        assertTrue(refused.isFinishing());
        assertFalse(WxRApplication.isLogin());
    }

    @Test
    public void refusedLoginShowsFailureDialogThatClosesMainScreen() {
        // Registers the device's user with a password that differs from the random one UserUtil
        // keeps, so the login is refused.
        server.register(UserUtil.getUsername(), "another password");
        MainActivity activity = launchMain();
        click(BUTTON_POSITIVE);
        answerPermissionRequest(activity, true);
        assertTrue(dialogText().contains("登录服务器失败"));
        // The screen stays open until the failure dialog's button is clicked.
        assertFalse(activity.isFinishing());
        click(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedInMainScreenAsksNothing() {
        // With a login already set, launching the screen shows no dialog at all.
        WxRApplication.setLogined(true);
        launchMain();
        assertNull(latestDialog());
    }
}
