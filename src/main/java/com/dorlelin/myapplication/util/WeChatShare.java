/*
 * Shares a post to a WeChat chat as a web page link with a 64x64 thumbnail. loadAvatarAndShare
 * downloads an image, preferring result.name and falling back to the given avatar URL. If the
 * download fails, it uses the launcher icon, so a share is sent either way. sendToWeChat records
 * the click time through AdClickStore and builds the page URL from result.code. It takes the title
 * and description from result.message and result.token, then sends through MainActivity.wxApi. The
 * host Fragment supplies resources and the context.
 */
package com.dorlelin.myapplication.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.dorlelin.myapplication.MainActivity;
import com.dorlelin.myapplication.R;
import com.dorlelin.myapplication.post.ApiResult;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class WeChatShare {
    public final String tag = WeChatShare.class.getSimpleName();
    Fragment host;

    public WeChatShare(Fragment fragment) {
        this.host = fragment;
    }

    public void loadAvatarAndShare(final ApiResult result, String mainAvatar ) {
        Log.d(tag, "下载用户头像");
        // A null or empty name selects mainAvatar; for example, name "" downloads mainAvatar.
        String name = result.name != null && result.name.length() > 0
                ? result.name : mainAvatar ;
        ANRequest.GetRequestBuilder request = AndroidNetworking.get(name);
        // The tag groups this request in the networking library so it can be looked up or
        // cancelled by tag.
        request.setTag("imageRequestTag");

        request.build().getAsBitmap(new BitmapRequestListener() {
            @Override
            public void onResponse(Bitmap response) {
                Log.d(tag, "成功下载头像:宽度" + response.getWidth());
                sendToWeChat(result, response);
            }
            @Override
            public void onError(ANError error) {
                // A failed download still shares, using the app's launcher icon as the thumbnail.
                error.printStackTrace();
                Bitmap icon = BitmapFactory.decodeResource(host.getResources(),
                        R.drawable.ic_launcher);

                sendToWeChat(result, icon);
            }
        });
    }

    // 发送给微信主体
    public void sendToWeChat(ApiResult result, Bitmap thumb) {
        Log.d(tag, "分享贴子，post id:" + result.code);
        // host.getActivity() is null once the fragment is detached, so this call needs the
        // fragment to be attached.
        AdClickStore.saveAdClickTime(host.getActivity().getApplicationContext());
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = ("https://www.app.example/posts/" + result.code);
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = result.message;
        msg.description = result.token;

        Log.d(WeChatShare.class.getSimpleName(), "微信分享的description:" +
                msg.description + "|结束");

        msg.thumbData = compressThumb(thumb);  // 缩略图

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds, as a string, serves as the transaction id for this
        // request.
        req.transaction = "" + new Date().getTime();
        req.message = msg;
        // WXSceneSession sends the message to a chat conversation.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        MainActivity.wxApi.sendReq(req);
    }

    // 图片压缩成 64*64，以作为微信分享的封面图尺寸
    private byte[] compressThumb(Bitmap bitmap) {
        Log.d(tag, "压缩图片变成64作为thumb");
        final int THUMB_SIZE = 64;
        // Scales to exactly 64x64 regardless of aspect ratio, so non-square images are stretched;
        // filtering smooths the result.
        Bitmap miniBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        miniBmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        return output.toByteArray();
    }
}
