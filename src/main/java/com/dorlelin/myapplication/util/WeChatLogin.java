/*
 * Shows a confirmation dialog that, on OK, sends a WeChat authorization request through the shared
 * MainActivity.wxApi. A toast warns first when WeChat is not installed, but the dialog is shown
 * either way, and cancelling does nothing.
 */
package com.dorlelin.myapplication.util;

import android.view.View;
import android.widget.Toast;

import com.dorlelin.myapplication.MainActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

public class WeChatLogin {
    private MainActivity activity;

    public WeChatLogin(MainActivity activity) {
        this.activity = activity;
    }

    // 提示没有安装微信的情况
    private void warnIfWeChatMissing() {
        if (!MainActivity.wxApi.isWXAppInstalled()) {
            Toast.makeText(this.activity.getApplicationContext(), "你没有安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    public void login() {
        this.warnIfWeChatMissing();
        LovelyStandardDialog ad = new LovelyStandardDialog(this.activity, LovelyStandardDialog.ButtonLayout.VERTICAL)
                .setTitle("微信登录")
                .setMessage("点击后将点转到微信授权登录");
        ad.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This class registers no handler for the reply; it only sends the request
                        // with the given scope and state.
                        final SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "diandi_wx_login";
                        // The static api on MainActivity must already be initialised by the time
                        // OK is tapped.
                        MainActivity.wxApi.sendReq(req);

                    }
                })
                .setNegativeButton(android.R.string.no, null);
        ad.show();
    }
}
