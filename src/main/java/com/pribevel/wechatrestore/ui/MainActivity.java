/*
 * Hosts MainFragment as the whole content of the screen.
 */
package com.pribevel.wechatrestore.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pribevel.wechatrestore.ui.fragments.MainFragment;

/**
 * The main screen, which holds MainFragment.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the earlier fragment, so adding one only
        // on first creation avoids a second copy on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainFragment())
                    .commit();
        }
    }
}
