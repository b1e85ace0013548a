/*
 * Builds one centred TextView that shows the login state. Once the view exists and the app is not
 * logged in, it starts LoginPermissionUtils with the fragment's safeHandler. On success the text
 * is refreshed; on a refused permission or a failed login the activity is closed.
 */
package com.pribevel.wechatrestore.ui.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribevel.wechatrestore.ui.LoginPermissionUtils;
import com.pribevel.wechatrestore.ui.WxRApplication;

/**
 * The main screen's content: it shows whether the app is logged in, and asks for the login when it
 * is not.
 */
public class MainFragment extends BaseFragment {

    TextView tvLoginState;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        tvLoginState = new TextView(inflater.getContext());
        tvLoginState.setGravity(Gravity.CENTER);
        // Set before returning the view, so the first frame already shows the current state.
        showLoginState();
        return tvLoginState;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Done here, after tvLoginState exists, because the login-success callback writes to it
        // through showLoginState.
        if (!WxRApplication.isLogin()) {
            LoginPermissionUtils.of(this, safeHandler)
                    .setOnRejectPermission(() -> getActivity().finish())
                    .setOnLoginSuccess(this::showLoginState)
                    .setOnLoginFailed(() -> getActivity().finish())
                    .showNeedLoginPermissionDialog();
        }
    }

    void showLoginState() {
        // Reads WxRApplication.isLogin on every call, so the text shows the state at that moment.
        tvLoginState.setText(WxRApplication.isLogin() ? "已登录" : "未登录");
    }
}
