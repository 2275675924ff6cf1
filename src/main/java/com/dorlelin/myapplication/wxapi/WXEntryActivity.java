/*
 * Handles what WeChat sends back after an authorization or share request, and for a login runs a
 * chain of three asynchronous HTTP calls that ends in a sign-in on the app's own server. onCreate
 * passes the launch intent to MainActivity.wxApi, which calls onResp. A successful auth yields a
 * code that fetchAccessToken trades for a token and openid, fetchUserInfo loads the profile, and
 * loginToServer posts it. Each step starts only from the previous step's success callback, and a
 * failure stops the chain with a message in logTextView.
 */
package com.dorlelin.myapplication.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlelin.myapplication.MainActivity;
import com.dorlelin.myapplication.R;
import com.dorlelin.myapplication.event.Marker;
import com.dorlelin.myapplication.util.PermissionHelper;
import com.dorlelin.myapplication.util.TokenStore;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private Button doneButton;
    /**
     * Shows the error text from whichever step of the login chain failed.
     */
    private TextView logTextView;
    private PermissionHelper permissionHelper;


    /**
     * Calls the WeChat userinfo endpoint with the token and openid that fetchAccessToken obtained.
     * The result is delivered to the listener below.
     */
    private void fetchUserInfo(String access_token, final String openId) {
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid=" + openId;

        // 执行请求
        AndroidNetworking.get(url).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                error.printStackTrace();
                Toast.makeText(WXEntryActivity.this, "获取微信用户信息出错" + error.toString(), Toast.LENGTH_SHORT).show();
                logTextView.setText("获取微信用户信息出错" + error.toString());

            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                // getString throws JSONException when a key is absent. A profile without, for
                // example, unionid lands in the catch, so loginToServer is never called.
                try {
                    // 检查必需字段是否存在
                    String headimgurl = jsonObject.getString("headimgurl");
                    String unionid = jsonObject.getString("unionid");
                    String nickname = jsonObject.getString("nickname");
                    String province = jsonObject.getString("province");
                    String city = jsonObject.getString("city");
                    String country = jsonObject.getString("country");

                    Log.d("WXEntryActivity", jsonObject.toString());

                    // 登录服务器
                    loginToServer(jsonObject);

                } catch (Exception e) {
                    e.printStackTrace();
                    logTextView.setText("获取微信用户信息出错" + e.toString());
                }
            }
        });
    }

    /**
     * Exchanges the one-time authorization code from onResp for an access token and openid through
     * the OAuth2 access_token endpoint.
     */
    private void fetchAccessToken(String code) {
        //获取授权
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=" +
                code + "&grant_type=authorization_code";

        // 执行请求
        AndroidNetworking.get(url).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                error.printStackTrace();
                Toast.makeText(WXEntryActivity.this, "获取微信用户token出错" + error.toString(), Toast.LENGTH_SHORT).show();
                logTextView.setText("获取微信用户token出错" + error.toString());

            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                // A reply without openid or access_token makes getString throw. The chain then
                // stops here and the message goes to logTextView.
                try {
                    String openId = jsonObject.getString("openid");
                    String access_token = jsonObject.getString("access_token");

                    Log.d("WXEntryActivity", " open id:" + openId);

                    // 获取用户的详细信息
                    fetchUserInfo(access_token, openId);

                } catch (Exception e) {
                    e.printStackTrace();
                    logTextView.setText("获取微信用户token出错" + e.toString());
                }
            }
        });
    }


    /**
     * Reads the six profile fields again, so a missing one throws back into the caller's catch. It
     * then posts them as form body parameters, sending nickname under the name key and headimgurl
     * under avatar.
     */
    private void loginToServer(JSONObject jsonObject) throws JSONException {

        String headimgurl = jsonObject.getString("headimgurl");
        String unionid = jsonObject.getString("unionid");
        String nickname = jsonObject.getString("nickname");
        String province = jsonObject.getString("province");
        String city = jsonObject.getString("city");
        String country = jsonObject.getString("country");


        ANRequest.PostRequestBuilder jsonRequest = AndroidNetworking.post("https://www.app-server.example/api/v3/users/signin_by_weixin");
        jsonRequest.addBodyParameter("unionid", unionid);
        jsonRequest.addBodyParameter("country", country);
        jsonRequest.addBodyParameter("province", province);
        jsonRequest.addBodyParameter("name", nickname);
        jsonRequest.addBodyParameter("city", city);
        jsonRequest.addBodyParameter("avatar", headimgurl);

        // 执行请求
        jsonRequest.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                error.printStackTrace();
                Toast.makeText(WXEntryActivity.this, "微信登录出错" + error.toString(), Toast.LENGTH_SHORT).show();
                logTextView.setText("微信用户登录出错" + error.toString());

            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                handleLoginResult(jsonObject);
            }
        });

    }


    /**
     * Any status other than 404 counts as a successful sign-in, and the reply must then contain
     * result.user.token and result.user.id. A missing key there throws into the catch after the
     * welcome toast has already been shown.
     */
    private void handleLoginResult(JSONObject jsonObject) {
        try {

            Log.d("WXEntryActivity", "login response received");

            int statusCode = jsonObject.getInt("status");

            // 404 is the only status treated as an unknown user. It shows an error toast and
            // leaves the activity open.
            if (statusCode != 404) {
                Log.d("WXEntryActivity", "result keys: " + jsonObject.getJSONObject("result").names());

                Toast.makeText(this, "欢迎你回来驿站", Toast.LENGTH_SHORT).show();
                String token = jsonObject.getJSONObject("result").getJSONObject("user").getString("token");

                int userId = jsonObject.getJSONObject("result").getJSONObject("user").getInt("id");

                // Stores the token and user id first, then announces the login with a Marker event
                // on the default EventBus before closing the screen.
                TokenStore.saveToken(getApplicationContext(), token, userId);

                EventBus.getDefault().post(new Marker());

                finish();
            } else {
                Log.d("WXEntryActivity", "用户不存在，需要创建新的用户");
                Toast.makeText(this, "用户不存在,登录出错", Toast.LENGTH_SHORT).show();

            }

        }catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "登录出错:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            logTextView.setText("微信用户登录出错" + e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);

        // Through the IWXAPIEventHandler passed here, the WeChat API reports the intent's result
        // to onResp, which may start the login chain.
        MainActivity.wxApi.handleIntent(getIntent(), this);

        permissionHelper = new PermissionHelper(this);

        permissionHelper.requestMissingPermissions();

        AndroidNetworking.initialize(getApplicationContext());

        Button loginButton = findViewById(R.id.btn_weixin_login);

        doneButton = findViewById(R.id.btn_weixin_login_done);

        // The done button is always visible. Tapping it returns RESULT_OK with the extra
        // weixinlogin set to "done" and closes the activity, whatever state the login chain is in.
        doneButton.setVisibility(View.VISIBLE);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("WXEntryActivity", "close activity");
                // 创建一个Intent来传递结果数据
                Intent resultIntent = new Intent();
                resultIntent.putExtra("weixinlogin", "done");
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        logTextView = findViewById(R.id.textview_log);

    }

    /**
     * Incoming requests from WeChat are accepted but ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * Dispatches first on errCode and then on response type. An OK auth response starts the login
     * chain and keeps the activity open, while an OK share response closes it. A cancel or a
     * denial only shows a toast, and other codes or types do nothing.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        String result = "";

        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                int type = baseResp.getType();
                switch (type) {
                    case ConstantsAPI.COMMAND_SENDAUTH: // 登录
                        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();

                        // The cast holds only because the type has been checked to be
                        // COMMAND_SENDAUTH.
                        String code = ((SendAuth.Resp) baseResp).code;

                        Log.d("WXEntryActivity", "code received");

                        fetchAccessToken(code);

                        break;
                    case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX://分享
                        Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
                // This break stops an OK response from falling through into the cancel branch.
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL: //取消
                result = "微信失败，取消";
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED: // 未授权
                result = "微信失败，未授权";
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
