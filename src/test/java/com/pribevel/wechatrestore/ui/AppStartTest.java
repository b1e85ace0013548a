/*
 * Starts the app from its manifest under Robolectric. It checks the application's setup: the
 * class, the crash-reporting channel and the database. It then checks the launcher screen: the
 * welcome image, no action bar, and fullscreen mode.
 */
package com.pribevel.wechatrestore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pribevel.wechatrestore.R;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsFromManifestAndShowsWelcomeScreen() {
        // Passes only if the manifest names WxRApplication as the application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof WxRApplication);
        // The manifest's channel "360" reaches crash reporting rewritten.
        assertEquals("q360", CrashReport.getAppChannel());
        // Opening a writable database shows that the Room database was built at startup.
        assertTrue(WxRApplication.getDatabase().getOpenHelper().getWritableDatabase().isOpen());

        // setup() takes the activity through create, start and resume, launched the way the home
        // screen launches it.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ImageView ivWelcome = activity.findViewById(R.id.ivWelcome);
        assertEquals(R.drawable.welcome_ocr, shadowOf(ivWelcome.getDrawable()).getCreatedFromResId());
        assertNull(activity.getSupportActionBar());
        // Checks the window's fullscreen flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
