/*
 * Receives JSON messages from a web page through a WebView JavaScript interface and turns each
 * into a native action on the hosting tab's activity. The actions are opening the upload picker
 * screen, sharing a post through WeChatShare, or playing a video in VideoActivity. handleJs parses
 * the message and dispatches on its "action" field. The helpers read required and optional fields
 * and pack them into Intent extras or an ApiResult. Every exception, including one for a missing
 * required field, is caught in handleJs and only logged.
 */
package com.dorlelin.myapplication;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dorlelin.myapplication.post.ApiResult;
import com.dorlelin.myapplication.util.WeChatShare;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {

    public static final String TAG = JsBridge.class.getSimpleName();
    /**
     * Supplies the activity that starts the other screens and the fragment tag that travels with
     * an upload request.
     */
    private FragmentTab tab;
    private WeChatShare weChatShare;


    public JsBridge(FragmentTab tab) {
        this.tab = tab;
        // One share helper per bridge, built on the same tab.
        weChatShare = new WeChatShare(this.tab);
    }

    // 定义一个方法，供webView调用
    @JavascriptInterface
    public void handleJs(String json) {
        // Page script calls this with a JSON object string. A message that is not valid JSON, or
        // has no "action" string, throws here and ends in the catch below.
        Log.d(getClass().getSimpleName(), json);
        try {
            JSONObject jsonObj = new JSONObject(json);
            String action = jsonObj.getString("action");
            if ("appUpload".equals(action)) {
                Log.d(getClass().getSimpleName(), "appUpload action");
                startUpload(jsonObj);
            } else if ("post_share".equals(action)) {
                Log.d(getClass().getSimpleName(), "post share action:" + action);
                sharePost(jsonObj);
            } else if("video_play_native".equals(action)){
                // A play request without "src" is logged and dropped rather than thrown.
                if (jsonObj.has("src")) {
                    openVideo(jsonObj);
                }else {
                    Log.e(getClass().getSimpleName(), "没有视频的链接");
                }
            } else {
                Log.d(getClass().getSimpleName(), "other action:" + action);
            }
        } catch (Exception e) {
            // Catches everything from parsing and the helpers, so no exception reaches the page's
            // script call. For example, {"action":"post_share"} without post_id ends here.
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * 调用本地相册多选
     */
    private void startUpload(JSONObject jsonObj) throws Exception {
        Log.d(TAG, "call from web page, data:" + jsonObj );
        // uploaderId is required. It is passed to the picker as app_upload_id, which
        // UploadTypeSelectionActivity copies into its result intent.
        if (!jsonObj.has("uploaderId")) {
            throw new Exception("Missing uploader id");
        }
        // The limit defaults to 1 when "limit" is absent. A video request then forces it back to
        // 1, so {"limit":5,"uploadType":"video"} sends 1.
        int uploadLimit = 1;
        if (jsonObj.has("limit")) {
            uploadLimit = jsonObj.getInt("limit");

        }
        String uploaderId = jsonObj.getString("uploaderId");
        Activity activity = tab.getActivity();
        Intent open = new Intent(activity, UploadTypeSelectionActivity.class);
        // UploadTypeSelectionActivity returns this tag unchanged in its result intent.
        open.putExtra("fragmentTag", tab.getTag());
        // 把上传多少图片传到选图的activity
        if (isVideoRequest(jsonObj)) {
            open.putExtra("app_upload_type", "app_upload_type_video");
            uploadLimit = 1;// 视频的上传数量只有1
        } else {
            open.putExtra("app_upload_type", "app_upload_type_image");
        }
        open.putExtra("app_upload_limit", uploadLimit);
        open.putExtra("app_upload_id", uploaderId);
        // 启动上传选择页面
        activity.startActivityForResult(open, 1);
    }

    private boolean isVideoRequest(JSONObject jsonObj) throws JSONException {
        // Only the exact value "video" selects video. A missing or different uploadType means
        // images.
        return jsonObj.has("uploadType") && jsonObj.getString("uploadType").equals("video");
    }

    /**
     * 调用本地视频播放
     */
    private void openVideo(JSONObject jsonObj) throws JSONException {
        // The tab's activity must be a MainActivity, since the cast below clears its active flag
        // before the player starts. Any other activity throws ClassCastException, which handleJs
        // catches and logs. The extra key must match the one VideoActivity reads.
        Intent videoPlayIntent = new Intent(this.tab.getActivity(), VideoActivity.class);
        videoPlayIntent.putExtra("com.dorlelin.aciton.play.video.source", jsonObj.getString("src"));
        ((MainActivity)this.tab.getActivity()).active = false;
        this.tab.getActivity().startActivityForResult(videoPlayIntent, 33);

    }

    private void sharePost(JSONObject jsonObj) throws JSONException {
        // ApiResult is used as a carrier: code holds the post id, message the title and token the
        // body. post_id is required, because getInt throws if it is missing or not numeric. title
        // and body stay unset when absent.
        ApiResult result = new ApiResult();
        result.code = jsonObj.getInt("post_id");
        if (jsonObj.has("title")) {
            result.message = jsonObj.getString("title");
        }
        if (jsonObj.has("body")) {
            result.token = jsonObj.getString("body");
        }
        // Stays null when the message has no "image", and is passed through as is.
        String shareImagePath = null;
        if (jsonObj.has("image")) {

            shareImagePath = jsonObj.getString("image");
        }

        weChatShare.loadAvatarAndShare(result, shareImagePath);
    }
}
