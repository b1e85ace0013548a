package com.pribevel.wechatrestore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.UserUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * The start from the launcher: configs, privacy consent, permissions, register and login, and the
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest extends AppTestSupport {

    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void decliningPrivacyPolicyClosesScreen() {
        StartActivity activity = launch(LAUNCHER);
        click(BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantingLogsInAndOpensMainScreen() {
        StartActivity activity = launch(LAUNCHER);
        assertEquals("欢迎使用文件转换", cache().getString(CacheUtil.CONFIG_PREFIX + "notice", null));
        click(BUTTON_POSITIVE);
        TextView title = latestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("软件运行基本权限申请", title.getText().toString());
        assertTrue(dialogText().startsWith("存储权限：存储用户数据，生成本地数据库。"));
        click(BUTTON_POSITIVE);
        answerPermissionRequest(activity, true);

        assertTrue(WxRApplication.isLogin());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(UserUtil.getUsername(), cache().getString(CacheUtil.KEY_USERNAME, null));
        assertEquals(UserUtil.getPassword(), cache().getString(CacheUtil.KEY_PASSWORD, null));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A second start finds the permissions granted and the user registered, and logs in again.
        WxRApplication.setLogined(false);
        StartActivity second = launch(LAUNCHER);
        click(BUTTON_POSITIVE);
        assertTrue(WxRApplication.isLogin());
        assertTrue(second.isFinishing());
    }

    @Test
    public void cancellingOrRefusingPermissionsOpensMainScreenWithoutLogin() {
        StartActivity cancelled = launchThroughPermissions(LAUNCHER, false);
        assertEquals(MainActivity.class.getName(), shadowOf(cancelled).getNextStartedActivity().getComponent().getClassName());

        StartActivity refused = launch(LAUNCHER);
        click(BUTTON_POSITIVE);
        click(BUTTON_POSITIVE);
        answerPermissionRequest(refused, false);
        assertEquals(MainActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
        assertFalse(WxRApplication.isLogin());
    }

    @Test
    public void refusedLoginShowsFailureDialogThatClosesScreen() {
        server.register(UserUtil.getUsername(), "another password");
        StartActivity activity = launchThroughPermissions(LAUNCHER, true);
        assertFalse(WxRApplication.isLogin());
        assertTrue(dialogText().contains("登录服务器失败"));
        assertFalse(activity.isFinishing());
        click(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configsStayWhenServerIsDown() throws Exception {
        CacheUtil.setConfigs(Collections.singletonMap("notice", "old"));
        stopServer();
        try {
            assertFalse(HttpManager.configs().isOk());
            launch(LAUNCHER);
        } finally {
            startServer();
        }
        assertEquals("old", cache().getString(CacheUtil.CONFIG_PREFIX + "notice", null));
    }

    @Test
    public void serverRefusesTakenNameWrongPasswordAndUnknownUser() {
        assertTrue(HttpManager.register().isOk());
        assertFalse(HttpManager.register().isOk());
        assertTrue(HttpManager.login(UserUtil.getUsername(), UserUtil.getPassword()).isOk());
        assertFalse(HttpManager.login(UserUtil.getUsername(), "wrong").isOk());
        assertFalse(HttpManager.login("nobody", UserUtil.getPassword()).isOk());
    }
}
