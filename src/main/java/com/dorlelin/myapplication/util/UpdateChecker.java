/*
 * Compares the installed app's version code with one reported by a remote JSON endpoint. When the
 * remote code is higher, it shows a dialog whose OK button opens the download URL. checkUpdate
 * reads the local code and skips the check if it is not positive; otherwise it starts an
 * asynchronous GET, whose handler reads result.version_code and result.url and calls
 * showUpdateDialog. Network and parse failures only print stack traces, so the user sees nothing
 * in those cases. The MainActivity given at construction supplies package info, hosts the dialog
 * and starts the viewer.
 */
package com.dorlelin.myapplication.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.dorlelin.myapplication.MainActivity;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import org.json.JSONObject;

public class UpdateChecker {
    public final String tag = UpdateChecker.class.getSimpleName();
    private MainActivity activity;

    public UpdateChecker(MainActivity activity) {
        this.activity = activity;
    }

    // 提示客户升级
    private void showUpdateDialog(int currentVersionCode, int latestVersionCode, final String updateUrl) {
        // The message shows both codes, for example current 12 and latest 13. The negative button
        // has no listener, so it only closes the dialog.
        Log.d(tag, "提示下载");
        LovelyStandardDialog ad = new LovelyStandardDialog(activity, LovelyStandardDialog.ButtonLayout.VERTICAL)
          .setTitle("请下载新的版本")
            .setMessage("点击后将打开浏览器前往下载,当前版本：" + currentVersionCode + " 最新版本：" + latestVersionCode);

        ad.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // open browser or intent here
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                        // An ACTION_VIEW intent for the server's URL lets the system pick a
                        // handler, such as a browser.
                        activity.startActivity(i);
                    }
             })
                .setNegativeButton(android.R.string.no, null);
        ad.show();
    }

    public void checkUpdate(){
        int currentVersionCode = getVersionCode();
        // getVersionCode returns 0 when the package lookup fails, so no request is sent in that
        // case.
        if (currentVersionCode > 0) {
            this.fetchUpdateInfo(currentVersionCode);
        }
    }

    public void fetchUpdateInfo(final int currentVersionCode) {
        Log.d(tag, "检查新版");
        String url = "https://www.app.example/api/v1/android/update";
        // The listener runs after the request completes; currentVersionCode is final so that the
        // anonymous class can read it.
        AndroidNetworking.get(url)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                  try {
                            Log.d(tag, response.toString());
                            // Both values sit inside a nested result object. A missing key throws
                            // JSONException, which is caught below.
                            int latestVersionCode = response
                                    .getJSONObject("result")
                                    .getInt("version_code");
                            final String updateUrl = response
                                    .getJSONObject("result")
                                    .getString("url");
                            // Only a strictly higher remote code prompts the user; for example,
                            // local 13 and remote 13 shows nothing.
                            if (latestVersionCode > currentVersionCode) {
                                showUpdateDialog(currentVersionCode, latestVersionCode, updateUrl);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
            }
            @Override
            public void onError(ANError error) {
                error.printStackTrace();
            }
        });
    }


    public int getVersionCode() {
        Log.d(tag, "获取当前的version code");
        int versionCode = 0;
        try {
            PackageManager manager = activity.getPackageManager();
            String versionNumber = manager.getPackageInfo(activity.getPackageName(), 0).versionName;
            // The integer versionCode is the value used in the comparison with the server's code.
            versionCode = manager.getPackageInfo(activity.getPackageName(), 0).versionCode;
            Log.d(tag, "version code:" + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
