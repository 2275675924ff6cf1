/*
 * Lets the user pick images or one video, uploads each file to Qiniu storage, and returns the
 * resulting CDN URLs to the activity that started it. onCreate requests an upload token and sets
 * up the buttons and the list. The picker result arrives in onActivityResult, which adds one row
 * map per file to items and starts an upload keyed by that row's targetPath. Progress and
 * completion callbacks find the row by that key through updateProgress. When every row reads 完成,
 * the activity sets RESULT_OK with buildResultIntent and finishes. Large videos are first
 * re-encoded with FFmpegKit, and each video also gets a first-frame thumbnail row uploaded
 * alongside it.
 */
package com.dorlelin.myapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorlelin.myapplication.util.ImageCompressor;
import com.dorlelin.myapplication.util.PermissionHelper;
import com.dorlelin.myapplication.util.UploadManagerFactory;
import com.dorlelin.myapplication.util.VideoFrames;
import com.dorlelin.myapplication.util.VideoUtils;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.SessionState;
import com.lcw.library.imagepicker.ImagePicker;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UploadTypeSelectionActivity extends AppCompatActivity {


    static final String logTag = UploadTypeSelectionActivity.class.getSimpleName();

    /**
     * Static, so it is shared by all instances and kept after one finishes. Each onCreate requests
     * a fresh token, and each upload reads the field at the moment it starts.
     */
    private static String uploadToken;

    private int pickType;
    private UploadAdapter adapter;
    /**
     * One map per row, with the keys img, title, progress and targetPath, plus bitmap for video
     * rows. targetPath is the lookup key, and a progress of 完成 marks the row done.
     */
    private List<Map<String, Object>> items;
    private ListView listView;

    /**
     * Bound to the main looper, so runnables posted from FFmpegKit threads run on the UI thread,
     * where the list may be changed.
     */
    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 辅助方法：发布任务到主线程
    public static void runOnMainThread(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * Reads the outer items list directly, so any change to the list must be followed by
     * notifyDataSetChanged.
     */
    private class UploadAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        private UploadAdapter(Context context) {

            this.inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard view-holder reuse: the child views are looked up once per inflated row and
            // kept in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_upload_item, null);

                holder.thumb = convertView.findViewById(R.id.upload_thumb);
                holder.progressText = convertView.findViewById(R.id.upload_progress);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Video rows carry a ready first-frame bitmap, which takes precedence, so a video file
            // at "img" is never decoded as an image.
            if (items.get(position).get("bitmap") != null) {
                holder.thumb.setImageBitmap((Bitmap) (items.get(position).get("bitmap")));
            } else if (items.get(position).get("img") != null) {
                File img = new File(items.get(position).get("img").toString());
                if (img.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions. calculateInSampleSize then picks a
                    // subsampling factor for a 120 by 120 target, so the second pass does not
                    // decode a full-size photo for each row.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(img.getAbsolutePath(), options);

                    // 计算inSampleSize值
                    options.inSampleSize = ImageCompressor.calculateInSampleSize(options, 120, 120);

                    // 再次解码图像文件
                    options.inJustDecodeBounds = false;
                    final Bitmap bitmap = BitmapFactory.decodeFile(img.getAbsolutePath(), options);

                    holder.thumb.setImageBitmap(bitmap);
                }

            }
            holder.progressText.setText((String) items.get(position).get("progress"));

            return convertView;
        }
    }

    static class ViewHolder {
        public ImageView thumb;
        public TextView progressText;
    }

    /**
     * 压缩视频并上传
     *
     * @param selectedFilePath
     * @param targetPath       七牛云上目标uri地址
     */
    private void compressAndUploadVideo(String selectedFilePath, String targetPath) throws IOException {
        // The row's targetPath is passed through, so both compression progress and upload progress
        // land on the same row.
        Log.d(logTag, "compressAndUploadVideoByFFMpeg");
        // 设置输出路径，确保每次上传的视频名称都不同
        final String outputPath = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + timestamp() + ".mp4";
        // The size limit in kilobytes is reused as the video bitrate and maxrate in kbit/s, and
        // the buffer size is twice that.
        int max_kb = VideoUtils.MAX_SIZE_BYTES / 1024;
        // The duration is the divisor for the compression percentage in StatisticsCallback.
        final long duration = VideoUtils.getVideoDuration(selectedFilePath);
        // 设置 FFmpeg 命令
        String command = String.format("-i \"%s\" -c:v libx264 -b:v %dk -filter:v scale='960:trunc(ow/a/2)*2' -maxrate %dk -r 25 -bufsize %dk %s", selectedFilePath, max_kb, max_kb, max_kb * 2, outputPath);
        // The scale filter fixes the width at 960 and derives an even height from the aspect
        // ratio. A 1920x1080 source gives ow/a = 540, then trunc(540/2)*2 = 540. A ratio of 1.776
        // gives 540.54, trunc(270.27)*2 = 540.
        Log.d(logTag, "Command:" + command);
        // 异步执行 FFmpeg 命令
        FFmpegKit.executeAsync(command, new FFmpegSessionCompleteCallback() {
            @Override
            public void apply(FFmpegSession session) {
                SessionState state = session.getState();
                ReturnCode returnCode = session.getReturnCode();
                // CALLED WHEN SESSION IS EXECUTED
                Log.d(logTag, String.format("FFmpeg process exited with state %s and rc %s.%s", state, returnCode, session.getFailStackTrace()));
                // 检查压缩后的文件大小
                File compressedFile = new File(outputPath);

                // Success is judged by whether the output file exists. It is then uploaded with
                // videoOrImg 1, so no image compression is applied, under the same targetPath as
                // the row.
                if (compressedFile.exists()) {
                    try {
                        boolean aboveLimit = VideoUtils.isVideoTooLarge(outputPath);
                        uploadFile(outputPath, 1, targetPath);
                    } catch (Exception e) {
                        // This runs on the FFmpegKit thread after handleVideoSelection has
                        // returned, so its catch does not see this failure.
                        throw new RuntimeException(e);
                    }
                } else {
                    Log.e(logTag, "Compress failed");
                    // This callback runs on FFmpegKit's thread, so the toast goes to the main thread.
                    runOnMainThread(() -> Toast.makeText(getApplicationContext(), "压缩视频出错了", Toast.LENGTH_LONG).show());
                }
            }
        }, new LogCallback() {
            @Override
            public void apply(com.arthenica.ffmpegkit.Log logEntry) {
                Log.d(logTag, "Log callback:" + logEntry.getMessage());
            }
        }, new StatisticsCallback(this, targetPath, duration));
    }

    /**
     * The upload key becomes "forums/<millis>.jpg". The progress text stays at the preparing
     * message until the first progress callback overwrites it.
     */
    private HashMap<String, Object> createImageItem(String path) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("img", path);
        map.put("title", path);
        map.put("progress", "0% 正在准备上传，大约需要30秒，请不要退出");
        map.put("targetPath", "forums/" + timestamp() + ".jpg");
        return map;
    }

    /**
     * Copies fragmentTag, plus webreqindex and app_upload_id when the launching intent has them,
     * so the caller gets them back beside uploaded_url.
     */
    private Intent buildResultIntent() {
        Intent result = new Intent();
        Intent incomeIntent = getIntent();
        result.putExtra("uploaded_url", buildResultUrls());
        result.putExtra("fragmentTag", incomeIntent.getStringExtra("fragmentTag"));
        if (incomeIntent.hasExtra("webreqindex")) {
            Log.d(logTag, "上传完成,准备返回请求带有upload index:" + incomeIntent.getIntExtra("webreqindex", -1));
            result.putExtra("webreqindex", incomeIntent.getIntExtra("webreqindex", -1));
        }
        if (incomeIntent.hasExtra("app_upload_id")) {
            String uploaderId = incomeIntent.getStringExtra("app_upload_id");
            Log.d(logTag, "带有uploaderId:" + uploaderId);
            result.putExtra("app_upload_id", uploaderId);
        }
        return result;
    }

    /**
     * 创建视频条目
     *
     * @param videoFilePath 视频地址
     */
    private HashMap<String, Object> createVideoItem(String videoFilePath, Bitmap bitmap) {
        // "img" holds the video path only as the row's source file. The first-frame bitmap is what
        // getView shows.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("img", videoFilePath);
        map.put("title", "视频");
        map.put("progress", "0% 正在准备上传，大约需要30秒，请不要退出");
        map.put("targetPath", videoTargetPath());
        map.put("bitmap", bitmap);
        return map;
    }


    /**
     * The .mp4 suffix is what isVideoItem tests when the result URLs are chosen.
     */
    private String videoTargetPath() {
        return "forums/" + timestamp() + ".mp4";
    }

    /**
     * 创建item列表
     */
    private List<Map<String, Object>> newItemList() {
        return new ArrayList<Map<String, Object>>();
    }

    /**
     * Asynchronous. onError only shows a toast, so the user has to go back and retry.
     */
    private void fetchUploadToken() {
        AndroidNetworking.get("https://www.mediahub.example/api/v1/qiniu/token").build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                Log.e(logTag, error.getLocalizedMessage());
                Toast.makeText(UploadTypeSelectionActivity.this, "出错，后退重试" + error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // The token goes into the static field for all later uploads. A response
                    // without "result" is told to the user like a failed request.
                    uploadToken = jsonObject.getString("result");
                    Log.d(UploadTypeSelectionActivity.this.getClass().getSimpleName(), "upload token received");
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(UploadTypeSelectionActivity.this, "出错，后退重试" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 现在时间戳
     */
    private String timestamp() {
        // Milliseconds since the epoch, so two calls in the same millisecond return the same
        // string.
        return String.valueOf(System.currentTimeMillis());
    }

    private String buildCdnUrl(Map<String, Object> item) {
        // The CDN URL is the fixed host plus the same targetPath used as the upload key.
        return "https://cdn.mediahub.example/" + item.get("targetPath").toString();
    }

    /**
     * Only finished rows count. In image-only mode every finished row is returned. Otherwise only
     * .mp4 rows are returned, which leaves out the video's .jpg thumbnail row.
     */
    private String buildResultUrls() {
        ArrayList<String> results = new ArrayList<String>();
        for (Map<String, Object> item : items) {
            if (
                    "完成".equals(item.get("progress"))
            ) {
                if (!isImageUploadOnly() && isVideoItem(item) || isImageUploadOnly()) {
                    results.add(buildCdnUrl(item));
                } else {
                    Log.w(logTag, "视频图片地址不需要返回给网页端，因网页端会依据视频地址，生成截图地址");
                }
            }
        }
        // Joining the single list yields its toString, such as "[a, b]". Stripping the brackets
        // gives "a, b", and no finished rows gives "[]", which becomes "".
        String resultsString = StringUtils.join(results);
        // 去除results两头的[]:
        resultsString = resultsString.substring(1, resultsString.length() - 1);
        return resultsString;
    }

    /**
     * Opens the image picker with request code 2, allowing up to upload_limits images.
     */
    private void setupImageButton(final int upload_limits) {
        Button button = findViewById(R.id.btn_upload_image);

        // Hidden unless in image-only mode. INVISIBLE still keeps its space in the layout.
        if (!isImageUploadOnly()) {
            button.setVisibility(View.INVISIBLE);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePicker.getInstance().setTitle("选取图片")
                        .showCamera(false)
                        .showImage(true)
                        .showVideo(false)
                        .setSingleType(true)
                        .setMaxCount(upload_limits)
                        //最大可选数
                        .setImageLoader(new ThumbnailLoader())
                        .start(UploadTypeSelectionActivity.this, 2);
                // start image
                pickType = 0;
            }
        });

    }

    /**
     * Opens the video picker with request code 1 and a single selection. The button is hidden in
     * image-only mode, so exactly one of the two pick buttons shows.
     */
    private void setupVideoButton() {
        Button button = findViewById(R.id.btn_upload_video);
        if (isImageUploadOnly()) {
            Log.d(logTag, "upload type:" + getIntent().getStringExtra("app_upload_type"));
            button.setVisibility(View.INVISIBLE);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePicker.getInstance().setTitle("选取视频")
                        .showCamera(false)
                        .showImage(false)
                        .showVideo(true)
                        .setSingleType(true)
                        .setMaxCount(1)
                        //最大可选数
                        .setImageLoader(new ThumbnailLoader())
                        .start(UploadTypeSelectionActivity.this, 1);
                pickType = 1;
            }
        });
    }

    private void setupButtons() {

        // 9 applies only when the activity is opened without an app_upload_limit extra.
        int upload_limits = 9;
        if (getIntent().hasExtra("app_upload_limit")) {
            upload_limits = getIntent().getIntExtra("app_upload_limit", 9);
        }

        setupCancelButton();
        setupImageButton(upload_limits);
        setupVideoButton();
    }

    private void setupCancelButton() {
        Button button = findViewById(R.id.btn_upload_cancel);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UploadTypeSelectionActivity.this.finish();
            }
        });
    }

    private void setupList() {
        // Creates items. This must happen before any picker result or callback touches the list.
        listView = findViewById(R.id.listview_upload);
        items = newItemList();

        adapter = new UploadAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so permissions revoked while the activity was stopped are requested
        // again.
        permissionHelper = new PermissionHelper(this);
        permissionHelper.requestMissingPermissions();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Lifts StrictMode thread checks, so main-thread disk work such as image compression in
        // uploadFile and reading video metadata does not raise violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Started before the layout is built. An upload that starts before the response arrives
        // uses whatever static value is already there.
        fetchUploadToken();
        setContentView(R.layout.activity_upload_type_selection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // init
        setupButtons();
        setupList();
    }

    private boolean isImageUploadOnly() {
        Log.d(logTag, "upload type:" + getIntent().getStringExtra("app_upload_type"));
        // Image-only requires the extra to equal app_upload_type_image exactly. A missing extra
        // means video mode.
        return getIntent().hasExtra("app_upload_type") && getIntent().getStringExtra("app_upload_type").equals("app_upload_type_image");
    }

    private boolean allUploadsDone() {
        // An empty list counts as done. A row showing an upload error never reads 完成, so the
        // activity stays open.
        boolean allDone = true;
        for (Map<String, Object> item : items) {
            if (!"完成".equals(item.get("progress"))) {
                allDone = false;
                break;
            }
        }
        return allDone;
    }

    // 自定义方法来检查地址是否以 .mp4 结尾
    private boolean isVideoItem(Map<String, Object> item)
    {
        // A pure suffix test, which thumbnail rows fail because their key was rewritten to .jpg.
        return item.get("targetPath").toString().endsWith(".mp4");
    }

    /**
     * key is matched against each row's targetPath. Only the first match is changed, and an
     * unknown key changes nothing.
     */
    final void updateProgress(String key, String status) {
        for (Map<String, Object> entry : items) {
            if (key.equals(entry.get("targetPath"))) {
                entry.put("progress", status);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void uploadFile(String filePath, int videoOrImg, final String targetUrl) throws IOException {

        UploadManager uploadManager = UploadManagerFactory.createUploadManager(getApplicationContext());

        Log.d(logTag, "upload >> filePath:" + filePath + " targetUrl:" + targetUrl);
        // 0 compresses the image and uploads the compressed copy. 1 uploads the file as it is.
        if (videoOrImg == 0) {
            // Compress image for upload
            Log.d(logTag, "compress image");
            File compressedImage = ImageCompressor.saveCompressedImage(UploadTypeSelectionActivity.this, filePath);
            filePath = compressedImage.getAbsolutePath();
            Log.d(logTag, "compressed image:" + filePath);
        }
        // The Qiniu key is targetUrl. Both callbacks report that key back, and updateProgress uses
        // it to find the row.
        uploadManager.put(filePath, targetUrl, uploadToken, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject jsonObject) {
                // A failed upload keeps its row unfinished, with the error, and returns nothing.
                if (!info.isOK()) {
                    Toast.makeText(getApplicationContext(), "上传出错" + info.error, Toast.LENGTH_LONG).show();
                    updateProgress(key, "上传出错:" + info.error);
                    return;
                }
                Toast.makeText(getApplicationContext(), "图片已上传", Toast.LENGTH_SHORT).show();
                Log.i(logTag, "key:" + key + " upload done:" + jsonObject);
                updateProgress(key, "完成");

                // For a video this waits for both the video row and its thumbnail row.
                if (allUploadsDone()) {
                    UploadTypeSelectionActivity.this.setResult(Activity.RESULT_OK, buildResultIntent());
                    UploadTypeSelectionActivity.this.finish();
                }
            }
        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {

                Log.d("qiniu progress", key + ": " + percent);
                // percent runs from 0 to 1, so 0.5 is shown as "50.0%".
                updateProgress(key, (percent * 100) + "%");
            }
        }, null));
    }

    /**
     * 上传多张图片
     *
     * @param selectedItems 地址列表
     */
    private void handleImageSelection(List<String> selectedItems) {
        // Each image gets its own row and upload. A failure is shown, its row is dropped so the others
        // can still finish, and the loop goes on with the next path.
        for (String path : selectedItems) {
            Log.d(getClass().getSimpleName(), path);
            HashMap<String, Object> item = createImageItem(path);
            items.add(item);
            try {
                // The row's targetPath is the upload key, which ties later progress callbacks to
                // this row.
                uploadFile(path, 0, item.get("targetPath").toString());
            } catch (Exception ioe) {
                Log.e(logTag, ioe.getLocalizedMessage());
                Toast.makeText(getApplicationContext(), "出错了" + ioe.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                items.remove(item);
            }
        }
    }

    private void handleVideoSelection(String selectedFilePath) {


        Log.d(logTag, "upload video:" + selectedFilePath);

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(selectedFilePath);
            // The first frame serves both as the row thumbnail and as the uploaded thumbnail
            // image.
            Bitmap firstFrame = VideoFrames.captureFrame(retriever);
            HashMap<String, Object> item = createVideoItem(selectedFilePath, firstFrame);
            items.add(item);

            // Chooses between FFmpeg compression first and a direct upload.
            boolean aboveLimit = VideoUtils.isVideoTooLarge(selectedFilePath);
            if (aboveLimit) {
                Log.d(logTag, "视频需要压缩，请等待...");
                compressAndUploadVideo(selectedFilePath, item.get("targetPath").toString());
            } else {
                Log.d(logTag, "视频太小，不需要压缩");
                uploadFile(selectedFilePath, 1, item.get("targetPath").toString());
            }
            // Runs right after the compression or upload starts, without waiting. "forums/123.mp4"
            // becomes "forums/123.jpg" as the thumbnail's key.
            addVideoThumbnail(firstFrame, item.get("targetPath").toString().replace("mp4", "jpg"));
        } catch (Exception ioe) {
            Log.e(logTag, ioe.getLocalizedMessage());
            Toast.makeText(UploadTypeSelectionActivity.this, "出错了" + ioe.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reuses an image row but overrides its targetPath with the video-derived key. The thumbnail
     * also goes through image compression in uploadFile.
     */
    private void addVideoThumbnail(Bitmap thumbnail, String targetUrl) throws IOException {
        String thumbPath = VideoUtils.saveBitmapToFile(getApplicationContext(), thumbnail);
        HashMap<String, Object> item = createImageItem(thumbPath);
        item.put("targetPath", targetUrl);
        items.add(item);
        uploadFile(thumbPath, 0, targetUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "select image / videos done");

        // Cancelled pickers or results without data leave the list untouched.
        if (resultCode != Activity.RESULT_OK || data == null) {
            Log.d(logTag, "没有选择图片，什么也不用做");
            return;
        }
        List<String> selectedItems = data.getStringArrayListExtra("selectItems");

        if (selectedItems.isEmpty()) {
            Log.d(logTag, "没有选择图片，什么也不用做");
            return;
        }

        // Request code 1 is the video picker, and only the first selected path is used. Request
        // code 2 is the image picker.
        if (requestCode == 1) {
            /**
             * 上传视频,异步执行
             */
            Log.d(getClass().getSimpleName(), "open media picker by uploading video");
            Log.d(logTag, "selected size:" + selectedItems.size());
            if (selectedItems.size() > 0) {
                String selectedItem = selectedItems.get(0);
                handleVideoSelection(selectedItem);
            } else {
                Toast.makeText(UploadTypeSelectionActivity.this, "没有选择视频", Toast.LENGTH_SHORT).show();
            }
            // Shows the rows just added. Later changes come through updateProgress.
            adapter.notifyDataSetChanged();
        } else {
            if (requestCode == 2) {// 选图片
                /**
                 * 上传多张图片,异步执行
                 */
                handleImageSelection(selectedItems);
                adapter.notifyDataSetChanged();
            }
        }


    }

    /**
     * Created in onStart.
     */
    private PermissionHelper permissionHelper;
}
