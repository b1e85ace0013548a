package com.pribevel.wechatrestore.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

/**
 * Asks for a set of permissions, from an activity or a fragment. All granted runs the success
 * callback; a cancelled alert, a cancelled request or any refused permission runs the cancel
 * callback. The answer is received by a small fragment that this class adds, so the caller needs
 * no onRequestPermissionsResult of its own.
 */
public class PermissionRequest {

    private static final String FRAGMENT_TAG = "PermissionRequest";
    private static final int REQUEST_CODE = 1;

    private final Context context;
    private final FragmentManager fragmentManager;

    String[] allPermissions = new String[0];
    String title;
    String permissionDesc;
    String cancelText;
    Runnable successCallback;
    Runnable cancelCallback;

    private PermissionRequest(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    /**
     * The activity must be a FragmentActivity, as every AppCompatActivity is.
     */
    public static PermissionRequest of(Activity activity) {
        return new PermissionRequest(activity, ((FragmentActivity) activity).getSupportFragmentManager());
    }

    public static PermissionRequest of(Fragment fragment) {
        return new PermissionRequest(fragment.getContext(), fragment.getChildFragmentManager());
    }

    public PermissionRequest setAllPermissions(String[] allPermissions) {
        this.allPermissions = allPermissions;
        return this;
    }

    public PermissionRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public PermissionRequest setPermissionDesc(String permissionDesc) {
        this.permissionDesc = permissionDesc;
        return this;
    }

    public PermissionRequest setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public PermissionRequest setSuccessCallback(Runnable successCallback) {
        this.successCallback = successCallback;
        return this;
    }

    public PermissionRequest setCancelCallback(Runnable cancelCallback) {
        this.cancelCallback = cancelCallback;
        return this;
    }

    /**
     * When every permission is granted already, succeeds at once. Otherwise an alert explains them
     * first, and only its "去授权" button leads to Android's request.
     */
    public void requestPermissionAfterAlert() {
        if (isAllGranted()) {
            successCallback.run();
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(permissionDesc)
                .setCancelable(false)
                .setNegativeButton(cancelText, (dialog, which) -> cancelCallback.run())
                .setPositiveButton("去授权", (dialog, which) -> requestPermission())
                .show();
    }

    /**
     * Android's permission request, without the alert.
     */
    public void requestPermission() {
        RequestFragment fragment = new RequestFragment();
        fragment.request = this;
        fragmentManager.beginTransaction().add(fragment, FRAGMENT_TAG).commit();
    }

    private boolean isAllGranted() {
        for (String permission : allPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    void onResult(int[] grantResults) {
        // An empty result means the request was cancelled.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            successCallback.run();
        } else {
            cancelCallback.run();
        }
    }

    /**
     * Asks for the permissions as soon as it is created, hands the answer on and removes itself.
     */
    public static class RequestFragment extends Fragment {

        PermissionRequest request;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(request.allPermissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            request.onResult(grantResults);
        }
    }
}
