package com.pribevel.wechatrestore.ui.fragments;

import android.os.Message;
import android.support.v4.app.Fragment;

import com.pribevel.wechatrestore.ui.FragmentSafeHandler;

/**
 * A fragment with its own FragmentSafeHandler, which follows the fragment's lifecycle and hands it
 * every message that is no chain step.
 */
public class BaseFragment extends Fragment {

    protected FragmentSafeHandler safeHandler = new FragmentSafeHandler(this);

    @Override
    public void onResume() {
        super.onResume();
        safeHandler.onResume();
    }

    @Override
    public void onPause() {
        safeHandler.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        safeHandler.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        safeHandler.onDestory();
        super.onDestroy();
    }

    /**
     * Receives the handler's messages that belong to no chain.
     */
    public void processUIMessage(Message msg) {
    }
}
