/*
 * Follows the whole upload path. The page's appUpload action opens UploadTypeSelectionActivity.
 * That screen fetches an upload token, lets the user tick files in the image picker, compresses
 * and uploads them to the test server, and returns their URLs to MainActivity, which hands them to
 * the page. Photos are generated JPEGs and videos are made by an ffmpeg process; each file's
 * metadata and a frame are registered with ShadowMediaMetadataRetriever, because the app reads
 * them from there. The cases cover image resizing, compressing a video above the bitrate limit,
 * uploading one under it as it is, a refused token, a broken video and a cancelled picker.
 */
package com.dorlelin.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.ListView;

import com.lcw.library.imagepicker.activity.ImagePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UploadTest extends AppTest {
    private MainActivity main;

    /**
     * Each test starts from a launched app. The reflective handle to the static uploadToken field
     * is opened here, because pageAsks and the refused-upload test read and write it.
     */
    @Before
    public void openTheApp() throws Exception {
        main = launch();
        token = UploadTypeSelectionActivity.class.getDeclaredField("uploadToken");
        token.setAccessible(true);
    }

    /**
     * Files go under DCIM on external storage, where the picker lists them; mkdirs creates the
     * folder the first time.
     */
    private static File onDevice(String name) {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    private static File photo(String name, int color) throws Exception {
        // At 2400x1800 the photo is wider than the 1200 pixels the uploaded copy is checked for,
        // so resizing must happen.
        Bitmap bitmap = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = onDevice(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A real video made by ffmpeg at the given bitrate, known to the media framework. */
    private static File video(String name, int bitrate, int seconds) throws Exception {
        File file = onDevice(name);
        // Target, minimum and maximum bitrate are equal and nal-hrd=cbr is set, so the size
        // follows bitrate times length. For example, 3,000,000 bit/s for 14 s gives 5,250,000
        // bytes, above 4 MiB. -nostdin keeps ffmpeg from waiting on the test's input, and
        // inheritIO shows its errors in the test log.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=640x360:rate=25", "-c:v", "libx264", "-preset", "ultrafast",
                "-b:v", "" + bitrate, "-minrate", "" + bitrate, "-maxrate", "" + bitrate, "-bufsize", "" + bitrate / 2,
                "-x264-params", "nal-hrd=cbr", "-pix_fmt", "yuv420p", file.getPath())
                .inheritIO().start();
        // A non-zero exit code fails the test before the file is used.
        assertEquals(0, ffmpeg.waitFor());
        register(file.getPath(), bitrate);
        return file;
    }

    /**
     * Gives the path a fixed duration of 2000 ms, whatever the real length is, plus the bitrate
     * the app compares, a width of 640 and a blue frame at time 1.
     */
    private static void register(String path, int bitrate) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(bitrate));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
    }

    /**
     * The request MainActivity started for the upload screen, kept so its extras can be read and
     * its result sent back.
     */
    private ShadowActivity.IntentForResult open;
    /** The upload token the screen fetched, kept in a static field. */
    private Field token;

    /** The page asks for an upload; returns the upload screen the app opened for it. */
    private UploadTypeSelectionActivity pageAsks(String json, Intent callersExtras) throws Exception {
        page(main).handleJs(json);
        open = shadowOf(main).getNextStartedActivityForResult();
        // MainActivity opens the upload screen with request code 1.
        assertEquals(1, open.requestCode);
        // Adds the caller's extras, such as webreqindex, which the screen should hand back in its
        // result.
        open.intent.putExtras(callersExtras);
        // Cleared so that the wait below sees the token this screen fetches, not one left by an
        // earlier test.
        token.set(null, null);
        UploadTypeSelectionActivity upload = Robolectric.buildActivity(UploadTypeSelectionActivity.class, open.intent).setup().get();
        // The token arrives asynchronously; returning only after it is set keeps the picking from
        // starting without one.
        await(() -> {
            try {
                return token.get(null) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return upload;
    }

    /** The user presses the button, ticks the files in the picker and confirms. */
    private void pick(UploadTypeSelectionActivity upload, int button, File... files) {
        upload.findViewById(button).performClick();
        // The picker request that the button just started.
        ShadowActivity.IntentForResult picker = shadowOf(upload).getNextStartedActivityForResult();
        ImagePickerActivity screen = Robolectric.buildActivity(ImagePickerActivity.class, picker.intent).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        for (File file : files) {
            for (int i = 0; i < list.getCount(); i++) {
                // Items are matched by absolute path, so a file that is not in the list stays
                // unticked and the test fails later.
                if (list.getItemAtPosition(i).equals(file.getAbsolutePath())) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        // button1 confirms the choice. The two activities are built separately, so the picker's
        // result is passed back to the upload screen by hand.
        screen.findViewById(android.R.id.button1).performClick();
        shadowOf(upload).receiveResult(picker.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void imagesAreCompressedUploadedAndHandedToThePage() throws Exception {
        File red = photo("red.jpg", Color.RED);
        File green = photo("green.jpg", Color.GREEN);
        // This third photo is listed but not ticked, so exactly two uploads are expected.
        photo("other.jpg", Color.BLACK);

        // The action gives no uploadType, so the video button is hidden and only images can be
        // picked.
        UploadTypeSelectionActivity upload = pageAsks("{\"action\":\"appUpload\",\"uploaderId\":\"u7\",\"limit\":3}", new Intent());
        assertEquals(android.view.View.INVISIBLE, upload.findViewById(R.id.btn_upload_video).getVisibility());
        pick(upload, R.id.btn_upload_image, red, green);
        // One progress row per picked file, present as soon as the pick returns.
        assertEquals(2, progress(upload).size());

        await(upload::isFinishing);
        assertEquals(List.of("完成", "完成"), progress(upload));
        Intent result = shadowOf(upload).getResultIntent();
        assertEquals("u7", result.getStringExtra("app_upload_id"));
        // The result carries the URLs joined by comma and space, which is the form split here.
        String[] urls = result.getStringExtra("uploaded_url").split(", ");
        assertEquals(2, urls.length);
        for (String url : urls) {
            // Each key is a numeric name under forums/ with a jpg extension.
            assertTrue(url, url.matches("https://cdn\\.mediahub\\.example/forums/\\d+\\.jpg"));
            Bitmap stored = BitmapFactory.decodeStream(new URL(url).openStream());
            // The stored copy is 1200 wide, so the 2400-wide photo was scaled down before the
            // upload.
            assertEquals(1200, stored.getWidth());
        }

        // Delivers the upload result to MainActivity as the system would.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, result);
        String script = shadowOf(webView(main)).getLastEvaluatedJavascript();
        // Image uploads reach the page through window.onAppUploaded with the uploader id and one
        // item per URL, not through appUploadCallback.
        assertTrue(script, script.startsWith("window.onAppUploaded({ uploaderId: \"u7\", uploadedItems:[{"));
        assertTrue(script, script.contains(urls[0]) && script.contains(urls[1]));
    }

    /**
     * Collects the progress value of each row map in the list, in row order.
     */
    private static List<Object> progress(UploadTypeSelectionActivity upload) {
        ListView rows = upload.findViewById(R.id.listview_upload);
        List<Object> texts = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            texts.add(((Map<?, ?>) rows.getItemAtPosition(i)).get("progress"));
        }
        return texts;
    }

    @Test
    public void aLargeVideoIsCompressedAndOnlyItsUrlReturns() throws Exception {
        // At 8 Mbit/s this video is over the limit, so the app must compress it first.
        File large = video("large.mp4", 8_000_000, 2);
        UploadTypeSelectionActivity upload = pageAsks("{\"action\":\"appUpload\",\"uploaderId\":\"v1\",\"uploadType\":\"video\",\"limit\":4}", new Intent());
        // The page asked for a limit of 4, but a video upload is passed on with a limit of 1.
        assertEquals(1, open.intent.getIntExtra("app_upload_limit", 0));
        assertEquals(android.view.View.INVISIBLE, upload.findViewById(R.id.btn_upload_image).getVisibility());
        pick(upload, R.id.btn_upload_video, large);

        // The compressed output is written to the app's external Downloads directory.
        File downloads = app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        List<String> outputs = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        await(() -> {
            // The media framework learns of ffmpeg's output as it is written.
            for (File output : downloads.listFiles((dir, name) -> name.endsWith(".mp4"))) {
                if (!outputs.contains(output.getPath())) {
                    outputs.add(output.getPath());
                    // Registered at 1 Mbit/s, below the 3 Mbit/s that counts as under the limit in
                    // the next test.
                    register(output.getPath(), 1_000_000);
                }
            }
            // Progress is sampled on every loop, so a percentage that shows only briefly is still
            // caught.
            texts.add(String.valueOf(progress(upload).get(0)));
            return upload.isFinishing();
        });
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.matches("正在压缩:\\d+%")));
        String url = shadowOf(upload).getResultIntent().getStringExtra("uploaded_url");
        assertTrue(url, url.matches("https://cdn\\.mediahub\\.example/forums/\\d+\\.mp4"));
        String key = url.substring("https://cdn.mediahub.example/".length());
        // The stored bytes equal the first compressed output, not the original file.
        assertArrayEquals(Files.readAllBytes(new File(outputs.get(0)).toPath()), server().store.get(key));
        // A jpg with the same name is stored next to the uploaded video.
        assertTrue(server().store.containsKey(key.replace("mp4", "jpg")));
    }

    /** Under the bitrate limit, but over the Qiniu SDK's 4 MB form limit: it goes up in blocks. */
    @Test
    public void aVideoUnderTheLimitGoesUpAsItIs() throws Exception {
        File small = video("small.mp4", 3_000_000, 14);
        // Confirms the premise: if ffmpeg produced less than 4 MiB, the block path would go
        // untested.
        assertTrue(small.length() > 4 * 1024 * 1024);
        UploadTypeSelectionActivity upload = pageAsks("{\"action\":\"appUpload\",\"uploaderId\":\"v2\",\"uploadType\":\"video\"}",
                new Intent().putExtra("webreqindex", 4).putExtra("fragmentTag", "tab"));
        pick(upload, R.id.btn_upload_video, small);

        await(upload::isFinishing);
        assertEquals(2, progress(upload).size());
        Intent result = shadowOf(upload).getResultIntent();
        // -1 as the default makes a missing index fail instead of passing as 0.
        assertEquals(4, result.getIntExtra("webreqindex", -1));
        assertEquals("tab", result.getStringExtra("fragmentTag"));
        assertEquals("v2", result.getStringExtra("app_upload_id"));
        String url = result.getStringExtra("uploaded_url");
        // The stored bytes equal the original file byte for byte.
        assertArrayEquals(Files.readAllBytes(small.toPath()), server().store.get(url.substring("https://cdn.mediahub.example/".length())));
        // No mp4 is written to Downloads, which shows that no compression ran.
        assertEquals(0, app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list((dir, name) -> name.endsWith(".mp4")).length);
    }

    @Test
    public void aRefusedUploadIsShownAndNotReturned() throws Exception {
        File red = photo("red.jpg", Color.RED);
        UploadTypeSelectionActivity upload = pageAsks("{\"action\":\"appUpload\",\"uploaderId\":\"u5\"}", new Intent());
        // Overwrites the token after pageAsks has waited for it. The middle colon-separated part
        // is replaced, so the server refuses the upload.
        token.set(null, server().uploadToken().replaceFirst(":[^:]+:", ":wrong-signature:"));
        pick(upload, R.id.btn_upload_image, red);

        // Waiting for either outcome lets a wrongful success end the wait quickly instead of
        // timing out.
        await(() -> upload.isFinishing() || String.valueOf(progress(upload).get(0)).startsWith("上传出错"));
        assertFalse(upload.isFinishing());
        // The success toast must not appear for a refused upload.
        assertFalse(ShadowToast.showedToast("图片已上传"));
    }

    @Test
    public void aVideoThatCannotBeCompressedIsToldOnScreen() throws Exception {
        File broken = onDevice("broken.mp4");
        // Three bytes that no encoder can read. They are registered at 8 Mbit/s, so the app tries
        // to compress them.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        register(broken.getPath(), 8_000_000);
        UploadTypeSelectionActivity upload = pageAsks("{\"action\":\"appUpload\",\"uploaderId\":\"v3\",\"uploadType\":\"video\"}", new Intent());
        pick(upload, R.id.btn_upload_video, broken);

        // The failure shows only as a toast, and the screen stays open for the user.
        await(() -> ShadowToast.showedToast("压缩视频出错了"));
        assertFalse(upload.isFinishing());
    }

    @Test
    public void aCancelledPickerAddsNothingAndCancelCloses() throws Exception {
        UploadTypeSelectionActivity upload = pageAsks("{\"action\":\"appUpload\",\"uploaderId\":\"u9\"}", new Intent());
        upload.findViewById(R.id.btn_upload_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(upload).getNextStartedActivityForResult();

        // A cancelled pick with no data must add no row.
        shadowOf(upload).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, progress(upload).size());
        // The cancel button closes the screen even though nothing was picked.
        upload.findViewById(R.id.btn_upload_cancel).performClick();
        assertTrue(upload.isFinishing());
    }
}
