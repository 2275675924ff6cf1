/*
 * Hosts the web-app fragment and routes native results into it. onStart requests permissions,
 * checks for updates and registers with WeChat. It then either starts a WeChat login or sets the
 * push alias, depending on testMode and whether a token is stored, and onStop undoes the WeChat
 * broadcast registration. Results from upload screens and the login flow arrive in
 * onActivityResult and are forwarded to the FragmentTab found by R.id.webview_fragment. EventBus
 * events trigger a toast or a token reload, and the back key steps the page back, exiting on a
 * second press within two seconds.
 */
package com.dorlelin.myapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlelin.myapplication.event.Labeled;
import com.dorlelin.myapplication.event.Marker;
import com.dorlelin.myapplication.util.PushAliasSetter;
import com.dorlelin.myapplication.util.PermissionHelper;
import com.dorlelin.myapplication.util.TokenStore;
import com.dorlelin.myapplication.util.UpdateChecker;
import com.dorlelin.myapplication.util.WeChatLogin;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so ExampleApplication can read it at startup; when true, onStart skips login and
     * alias setting, and JPush gets a fixed alias.
     */
    public static boolean testMode = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Time of the last back press that did not exit; it starts at zero, so the first press never
     * exits.
     */
    private long lastBackPressTime = 0;
    public final String tag = MainActivity.class.getSimpleName();
    private WeChatLogin loginNavigator;
    private PermissionHelper permissionManager;
    private UpdateChecker startupChecker;
    public boolean active;
    /**
     * Built with this activity during construction, before onCreate runs.
     */
    public PushAliasSetter pushAliasSetter = new PushAliasSetter(this);
    private BroadcastReceiver weChatRefreshReceiver;

    public MainActivity(){
        super();
    }

    /**
     * Set in registerWeChat and used by its refresh receiver; being static, it holds whichever API
     * object was created last.
     */
    public static IWXAPI wxApi;

    private void handleBackPress() {
        // Gaps over 2000 ms show a warning, go back one page and restart the window; a press at
        // 11500 after one at 10000 differs by 1500 and finishes the activity, as does a gap of
        // exactly 2000.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, "连续按两次退出", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
            FragmentTab tabFragment = (FragmentTab) getSupportFragmentManager().findFragmentById(R.id.webview_fragment);
            tabFragment.goBack();
        } else {
            finish();
        }
    }

    private void handleImageUploadResult(final Intent data){
        Log.d(tag, "onActivityResultImageAppUploaded" + data);

        // A null Intent is only logged and nothing is sent to the page.
        if (null != data) {
            String uploadedUrls = data.getStringExtra("uploaded_url");
            String appUploadId = data.getStringExtra("app_upload_id");
            FragmentTab tabFragment = (FragmentTab) getSupportFragmentManager().findFragmentById(R.id.webview_fragment);
            tabFragment.notifyAppUploaded(uploadedUrls, appUploadId);
        } else {
            LogUtil.log(tag, "没有数据 call back 回来");
        }
    }

    private void handleUploadUrlCallback(final Intent data) {
        Log.d(tag, "onActivityResultImageUploaded" + data);

        if (null != data) {
            String uploadedUrl = data.getStringExtra("uploaded_url");
            // -1 means no index, and FragmentTab then calls the page function with the URL only.
            int webUploadIndex = -1;
            if (data.hasExtra("webreqindex")) {
                webUploadIndex = data.getIntExtra("webreqindex", -1);
            }
            Log.d(getClass().getSimpleName(), "upload url callback:" + uploadedUrl + "upload index:" + webUploadIndex);
            FragmentTab fragment = (FragmentTab) getSupportFragmentManager().findFragmentById(R.id.webview_fragment);
            fragment.notifyUploadCallback(uploadedUrl, webUploadIndex);
        } else {
            LogUtil.log(tag, "没有数据 call back 回来");
        }
    }


    private void reloadWithToken(String token) {
        Log.d(tag, "refreshing tags");
        FragmentTab fragment = (FragmentTab) getSupportFragmentManager().findFragmentById(R.id.webview_fragment);
        fragment.reloadWithToken(token);
    }

    private void registerWeChat() {
        String wxAppId = "YOUR_WECHAT_APP_ID";
        // Created and registered on every onStart, so the static reference is replaced each time.
        wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true);
        wxApi.registerApp(wxAppId);
        // Registers the app id again each time WeChat sends the refresh broadcast, until onStop.
        registerReceiver(weChatRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(tag, "onReceive wechat registered");
                wxApi.registerApp(wxAppId);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    private void debugSetup() {
        if (true || testMode) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Log.d(tag, data.toString());
        }
        Log.d(tag, "Request Code:" + requestCode);
        // Request code 1 is handled whatever the result code, 0 only on RESULT_OK, and any other
        // code is taken as the return from the WeChat login flow, which the code judges by whether
        // a token is now stored.
        switch (requestCode) {
            case 1:
                handleImageUploadResult(data);
                break;
            case 0:
                if (resultCode == RESULT_OK) {
                    handleUploadUrlCallback(data);
                }
                break;
            default:
                Log.d(tag, "weixin login done");
                if (TokenStore.hasToken(this)) {
                    Log.d(tag, "登录成功，");
                    reloadWithToken(TokenStore.getToken(this));
                } else {
                    Toast.makeText(this, "微信登录出错，缺失返回的 Token", Toast.LENGTH_SHORT).show();
                }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBack2AppEvent(Labeled event){
        Log.d(tag, "收到广播，回到App");
        Toast.makeText(this, "上驿站记水质写日记", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_main);
        // Needed so the @Subscribe methods receive events, until onDestroy.
        EventBus.getDefault().register(this);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_CRASH_REPORT_APP_ID", true);
     }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key and sends it through onBackPressed, so handleBackPress decides
        // between going back and exiting.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Marker event) {
        Log.d(tag, "received message");
        reloadWithToken(TokenStore.getToken(this));
        Toast.makeText(this, "重新载入页面", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionManager is created in onStart, so this relies on onStart having run first.
        this.permissionManager.onPermissionResult(requestCode, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The helpers are recreated on every start, so each return to the activity asks for
        // missing permissions and checks for updates again.
        this.permissionManager = new PermissionHelper(this);
        this.permissionManager.requestMissingPermissions();

        this.startupChecker = new UpdateChecker(this);
        this.startupChecker.checkUpdate();

        this.loginNavigator = new WeChatLogin(this);
        this.registerWeChat();
        // testMode goes to debugSetup; otherwise a missing token starts the WeChat login, and a
        // stored token sets the push alias.
        if (testMode) {
            this.debugSetup();
        } else if (!TokenStore.hasToken(this)) {
            this.loginNavigator.login();
        } else {
            this.pushAliasSetter.setAliasForUser();
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the registerReceiver in registerWeChat, which runs from onStart, so each
        // start and stop cycle adds and removes one receiver.
        unregisterReceiver(weChatRefreshReceiver);
        super.onStop();
    }
}
