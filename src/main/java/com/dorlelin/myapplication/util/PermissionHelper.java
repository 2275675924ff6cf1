/*
 * Checks a fixed list of runtime permissions against the app's context. If any permission is not
 * granted, it asks the system for the whole list in one request with code 1. Callers build it with
 * an Activity, call requestMissingPermissions, and then pass the activity's permission callback to
 * onPermissionResult, which shows a toast when the first result is not granted. Each permission is
 * logged as missing or present during the check.
 */
package com.dorlelin.myapplication.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    // 校验权限
    public static final String[] permissions = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.VIBRATE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * The application context serves checks and toasts, while the activity is kept because
     * requesting permissions needs an Activity.
     */
    private final Context context;
    private final Activity activity;
    public final String tag = PermissionHelper.class.getSimpleName();

    public PermissionHelper(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    /**
     * 检查权限
     */
    private boolean isPermissionMissing(String permission) {
        // 权限是否已经 授权 GRANTED---授权  DINIED---拒绝
        int result = ContextCompat.checkSelfPermission(this.context, permission);
        // Any result other than PERMISSION_DENIED counts as present.
        return result == PackageManager.PERMISSION_DENIED;
    }

    /**
     * 以一个常量值 1 作为请求码标识，告诉系统是请求哪方面权限
     */
    private void requestPermissions() {
        // Requests the full array, including permissions already granted; the answer arrives in
        // the activity's callback with request code 1.
        ActivityCompat.requestPermissions(activity, permissions, 1);
    }

    /**
     * 确认是否有权限尚未授权
     */
    public boolean lacksPermissions(String...permissions) {
        boolean lacksPermission = false;
        // The loop does not stop early, so every entry gets logged; one missing permission is
        // enough to return true.
        for (String permission : permissions) {
            if (isPermissionMissing(permission)) {
                Log.d(tag, "权限缺失：" + permission);
                lacksPermission = true;
            }
            else {
                Log.d(tag, "权限已有：" + permission);
            }
        }
        return lacksPermission;
    }

    public void requestMissingPermissions() {
        if (this.lacksPermissions(permissions)) {
            this.requestPermissions();  // 后续步骤，查看允许权限回调
        }
    }

    /**
     * 对返回的结果做出对应的处理
     */
    public void onPermissionResult(int requestCode, int[] grantResults) {

        // 获取授权结果，这边只看了第一个
        if (requestCode == 1) {
            // An empty results array counts as not granted. For example, results {GRANTED, DENIED}
            // show no toast, because the first entry alone decides.
            if (grantResults.length<=0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this.context,"出错，权限未被授权", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
