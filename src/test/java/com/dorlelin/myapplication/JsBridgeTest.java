/*
 * Sends JSON actions to JsBridge.handleJs, as the page would, and checks what the app does.
 * post_share must send a webpage message to a chat through a recording WeChat API, with a 64x64
 * thumbnail made from the post's image, or from the launcher icon when the image cannot be
 * fetched. video_play_native must open VideoActivity only when a src is given. appUpload without
 * an uploaderId must open nothing.
 */
package com.dorlelin.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

public class JsBridgeTest extends AppTest {

    /**
     * Launches the app, puts the recording API in place of the real one, and sends a share action
     * for post 12 with the given image URL. The app sends to WeChat asynchronously, so this waits
     * on the main looper until the first request arrives and then returns it.
     */
    private SendMessageToWX.Req share(String image) throws Exception {
        MainActivity main = launch();
        MainActivity.wxApi = recordingWeChat();
        page(main).handleJs("{\"action\":\"post_share\",\"post_id\":12,\"title\":\"水质\",\"body\":\"日记\",\"image\":\"" + image + "\"}");
        await(() -> !sentToWeChat.isEmpty());
        return (SendMessageToWX.Req) sentToWeChat.get(0);
    }

    /** JPEG keeps colours only nearly. */
    private static void assertNear(int expected, int actual) {
        // Shifts of 0, 8 and 16 compare the blue, green and red bytes and skip alpha. Each must
        // differ by less than 12: for example 0xff0000 against 0xf40305 passes, since the
        // differences are 11, 3 and 5.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 12);
        }
    }

    @Test
    public void aPostIsSharedToAChatWithItsImageAsThumb() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the image URL below.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/red.png", exchange -> {
            // The 300x200 source is not square, so a 64x64 thumb shows that the app resizes the
            // image rather than passing its bytes on.
            Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            red.compress(Bitmap.CompressFormat.PNG, 100, png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        try {
            SendMessageToWX.Req req = share("http://127.0.0.1:" + images.getAddress().getPort() + "/red.png");

            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
            assertEquals("https://www.app.example/posts/12", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals("水质", req.message.title);
            assertEquals("日记", req.message.description);
            Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
            assertEquals(64, thumb.getWidth());
            assertEquals(64, thumb.getHeight());
            assertNear(Color.RED, thumb.getPixel(32, 32));
            // Sharing also writes kAdClickInSeconds, and a value above the default 0 shows that it
            // was written.
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getLong("kAdClickInSeconds", 0) > 0);
        } finally {
            // Stops the server at once, even when an assertion above failed.
            images.stop(0);
        }
    }

    @Test
    public void aFailedImageSharesTheLauncherIcon() throws Exception {
        // This image fails to load, so the thumbnail must fall back to the launcher icon, whose
        // centre pixel is compared with a fixed colour.
        SendMessageToWX.Req req = share("https://cdn.mediahub.example/missing.jpg");

        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(64, thumb.getWidth());
        assertNear(0xff2e7d32, thumb.getPixel(32, 32));
    }

    @Test
    public void aVideoPlaysNatively() throws Exception {
        MainActivity main = launch();

        // Without src, the action starts no activity.
        page(main).handleJs("{\"action\":\"video_play_native\"}");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        page(main).handleJs("{\"action\":\"video_play_native\",\"src\":\"https://cdn.mediahub.example/v.mp4\"}");
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // The bridge opens the native player with request code 33.
        assertEquals(33, open.requestCode);
        // The app marks itself inactive while the player is open.
        assertFalse(main.active);
        // The player is built from the exact intent main started, so this checks that src travels
        // through its extras to the VideoView.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, open.intent).setup().get();
        VideoView view = video.findViewById(R.id.video_view);
        assertEquals("https://cdn.mediahub.example/v.mp4", shadowOf(view).getVideoPath());
        assertTrue(view.isPlaying());
    }

    @Test
    public void anUploadWithoutUploaderIdOpensNothing() throws Exception {
        MainActivity main = launch();

        // A limit alone, with no uploaderId, must not open the upload screen.
        page(main).handleJs("{\"action\":\"appUpload\",\"limit\":2}");

        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
