/*
 * Asks the user for storage and phone-state permissions through an explanatory dialog. Once they
 * are granted, it registers and logs in to the server on the database thread, then reports the
 * outcome on the handler's thread. Declining at the dialog or at the permission request runs
 * onRejectPermission. A successful login shows a toast and runs onLoginSuccess, while a failed one
 * shows a dialog that cannot be cancelled, whose confirm button runs onLoginFailed. The three
 * callbacks are optional and are read only when their event happens.
 */
package com.pribevel.wechatrestore.ui;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.pribevel.wechatrestore.http.HttpManager;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.PermissionRequest;
import com.pribevel.wechatrestore.utils.ToastUtil;
import com.pribevel.wechatrestore.utils.UserUtil;

public class LoginPermissionUtils {

    Fragment fragment;
    FragmentSafeHandler safeHandler;

    /**
     * Requested together through PermissionRequest; registerLogin runs only when its success
     * callback fires.
     */
    String[] ALL_PERMISSIONS = new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"
    };

    Runnable onRejectPermission;
    Runnable onLoginSuccess;
    Runnable onLoginFailed;

    public LoginPermissionUtils(Fragment fragment, FragmentSafeHandler safeHandler) {
        this.fragment = fragment;
        this.safeHandler = safeHandler;
    }

    public static LoginPermissionUtils of(Fragment fragment, FragmentSafeHandler safeHandler) {
        return new LoginPermissionUtils(fragment, safeHandler);
    }

    public LoginPermissionUtils setOnRejectPermission(Runnable onRejectPermission) {
        this.onRejectPermission = onRejectPermission;
        return this;
    }

    public LoginPermissionUtils setOnLoginSuccess(Runnable onLoginSuccess) {
        this.onLoginSuccess = onLoginSuccess;
        return this;
    }

    public LoginPermissionUtils setOnLoginFailed(Runnable onLoginFailed) {
        this.onLoginFailed = onLoginFailed;
        return this;
    }

    public void showNeedLoginPermissionDialog() {
        // Cancelable is off, so the user must pick one of the two buttons.
        new AlertDialog.Builder(fragment.getContext())
                .setMessage("使用软件功能需授权以下权限：\n\n"
                        + "存储权限：存储用户数据，生成本地数据库。\n"
                        + "电话权限：生成用户ID，登录服务器。\n\n"
                        + "没有这些权限将无法正常使用本软件。")
                .setCancelable(false)
                .setPositiveButton("去授权", (di, i) -> {
                    // The explanation dialog is closed before PermissionRequest takes over.
                    di.dismiss();
                    PermissionRequest.of(fragment)
                            .setAllPermissions(ALL_PERMISSIONS)
                            .setTitle("软件运行基本权限申请")
                            .setPermissionDesc("存储权限：存储用户数据，生成本地数据库。\n"
                                    + "电话权限：生成用户ID。\n\n"
                                    + "没有这些权限将无法正常使用本软件。")
                            .setCancelText("取消")
                            .setSuccessCallback(() -> {
                                registerLogin();
                            })
                            .setCancelCallback(() -> {
                                if (onRejectPermission != null) {
                                    onRejectPermission.run();
                                }
                            })
                            .requestPermission();


                })
                .setNegativeButton("暂不使用", (di, i) -> {
                    di.dismiss();
                    if (onRejectPermission != null) {
                        onRejectPermission.run();
                    }
                }).show();
    }


    /**
     * A two-step chain in which the first step's DataResponse becomes the obj handed to the UI
     * step, because runNextMessage forwards a Func's result.
     */
    void registerLogin() {
        safeHandler.newChainRunBuilder()
                .beginOnDb(() -> {
                    // Its return value is not checked; the login below goes ahead either way.
                    HttpManager.register();
                    String userName = UserUtil.getUsername();
                    String psd = UserUtil.getPassword();
                    DataResponse<LoginData> LoginDataDataResponse = HttpManager.login(userName, psd);
                    // The login data is cached and the logged-in flag is set on the database
                    // thread, so both happen before the UI step can run onLoginSuccess.
                    if (LoginDataDataResponse.isOk()) {
                        CacheUtil.setLoginData(LoginDataDataResponse.getData(), psd);
                        WxRApplication.setLogined(true);
                    }
                    return LoginDataDataResponse;
                })
                .continueOnUI(dataResponse -> {
                    DataResponse loginDataDataResponse = (DataResponse) dataResponse;
                    if (loginDataDataResponse.isOk()) {
                        ToastUtil.showToast("登录成功");
                        if (onLoginSuccess != null) {
                            onLoginSuccess.run();
                        }
                    } else {
                        // This dialog cannot be cancelled, so onLoginFailed runs only through the
                        // confirm button.
                        new AlertDialog.Builder(fragment.getContext())
                                .setTitle("温馨提示")
                                .setMessage("非常抱歉，登录服务器失败，应用程序即将关闭， 请重新打开使用。")
                                .setPositiveButton("确定", (di, i) -> {
                                    di.dismiss();
                                    if (onLoginFailed != null) {
                                        onLoginFailed.run();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                })
                .start();
    }
}
