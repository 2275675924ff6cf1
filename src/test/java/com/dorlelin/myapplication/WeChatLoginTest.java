/*
 * Tests WeChat sign-in end to end under Robolectric. MainActivity is launched against the server
 * AppTest starts, and WeChat's answers reach WXEntryActivity through the SDK's own MMessageActV2
 * channel. The outcome is then read from TokenStore, the headers of the WebView's last load,
 * toasts, dialogs and activity results. Each test launches first, because the answers and results
 * it feeds in need a live MainActivity.
 */
package com.dorlelin.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorlelin.myapplication.util.TokenStore;
import com.dorlelin.myapplication.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


public class WeChatLoginTest extends AppTest {
    /** Opens WXEntryActivity as WeChat does when it answers: the SDK's own channel, and WeChat's token. */
    private WXEntryActivity answerFromWeChat(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(app(), args);
        // The intent that MMessageActV2.send started is taken back and given the token extra
        // WeChat adds. It is then created, started and resumed as WXEntryActivity.
        Intent intent = shadowOf(app()).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    private WXEntryActivity signInWithCode(String code) throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        // This state matches the one the sign-in request carries (see the check on req.state
        // below).
        resp.state = "diandi_wx_login";
        return answerFromWeChat(resp);
    }

    @Test
    public void withoutATokenSignInWithWeChatIsOffered() throws Exception {
        server().latestVersionCode = 1;
        launch();

        // No WeChat app exists under Robolectric, so the not-installed toast is expected, followed
        // by the sign-in dialog.
        assertTrue(ShadowToast.showedToast("你没有安装微信"));
        assertEquals("微信登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The recording API is set after launch but before the press, so the request made by the
        // positive button lands in sentToWeChat. The @After method clears wxApi again.
        MainActivity.wxApi = recordingWeChat();
        press(AlertDialog.BUTTON_POSITIVE);
        SendAuth.Req req = (SendAuth.Req) sentToWeChat.get(0);
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("diandi_wx_login", req.state);
    }

    @Test
    public void aWeChatCodeSignsTheUserInAndReloadsThePage() throws Exception {
        MainActivity main = launch();

        WXEntryActivity entry = signInWithCode(server().issueCode("union-alice"));

        // The code is exchanged on a background thread, so await keeps idling the main looper
        // until WXEntryActivity finishes.
        await(entry::isFinishing);
        String token = (String) server().appUsers.get("union-alice").get("token");
        assertEquals(token, TokenStore.getToken(app()));
        assertEquals(7, TokenStore.getUserId(app()));
        WebView webView = webView(main);
        // The reload is proven by the token header carried on the WebView's last URL load.
        assertEquals(token, shadowOf(webView).getLastAdditionalHttpHeaders().get("X-WWW-USER-TOKEN"));
        assertTrue(ShadowToast.showedToast("重新载入页面"));
    }

    @Test
    public void anUnknownUserOrABadCodeIsShown() throws Exception {
        launch();

        // A code issued for union-bob is a valid code, yet the test expects the user-not-found
        // toast rather than a sign-in.
        signInWithCode(server().issueCode("union-bob"));
        await(() -> ShadowToast.showedToast("用户不存在,登录出错"));
        // The server does not know "not-a-code", so the failure is expected as text in that
        // entry's own log view.
        TextView log = signInWithCode("not-a-code").findViewById(R.id.textview_log);
        await(() -> log.getText().toString().startsWith("获取微信用户token出错"));
        // Neither failure stores anything, so TokenStore still returns the empty string.
        assertEquals("", TokenStore.getToken(app()));
    }

    @Test
    public void otherAnswersAndTheDoneButton() throws Exception {
        launch();
        BaseResp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answerFromWeChat(cancelled);
        assertTrue(ShadowToast.showedToast("微信失败，取消"));
        BaseResp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        answerFromWeChat(denied);
        assertTrue(ShadowToast.showedToast("微信失败，未授权"));
        BaseResp shared = new SendMessageToWX.Resp();
        shared.errCode = BaseResp.ErrCode.ERR_OK;
        WXEntryActivity entry = answerFromWeChat(shared);
        assertTrue(ShadowToast.showedToast("分享成功"));
        assertTrue(entry.isFinishing());

        // A fresh entry opened by a denied answer is used for the done button. Pressing it must
        // set RESULT_OK with the extra weixinlogin = done.
        WXEntryActivity open = answerFromWeChat(denied);
        open.findViewById(R.id.btn_weixin_login_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(open).getResultCode());
        assertEquals("done", shadowOf(open).getResultIntent().getStringExtra("weixinlogin"));
    }

    @Test
    public void anotherActivityResultReloadsWithTheStoredToken() throws Exception {
        MainActivity main = launch();

        // Request code 7 with no data intent is used twice. The first call, made before any token
        // is saved, must show the missing-token toast. After saveToken stores "new-token" with id
        // 9, the same call must reload with that header.
        main.onActivityResult(7, Activity.RESULT_OK, null);
        assertTrue(ShadowToast.showedToast("微信登录出错，缺失返回的 Token"));
        TokenStore.saveToken(app(), "new-token", 9);
        main.onActivityResult(7, Activity.RESULT_OK, null);
        WebView webView = webView(main);
        assertEquals("new-token", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-WWW-USER-TOKEN"));
    }
}
