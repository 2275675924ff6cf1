/*
 * Reads video metadata through MediaMetadataRetriever to report a file's duration and to judge
 * whether its bitrate is too high. It also saves bitmaps as JPEG files in the app's external
 * Downloads directory. isVideoTooLarge logs the path, bitrate, width, duration, frame rate and
 * file size, but decides on bitrate alone. Each metadata method opens and releases its own
 * retriever.
 */
package com.dorlelin.myapplication.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class VideoUtils {
    public static String TAG = VideoUtils.class.getSimpleName();
    /**
     * Multiplied by SIZE_RATIO, this forms the bitrate threshold checked in isVideoTooLarge.
     */
    public static int MAX_SIZE_BYTES = 2097152;
    public static double SIZE_RATIO = 1.7;

    public static long getVideoDuration(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(url);
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        retriever.release();

        // The duration is in milliseconds. If the key is missing, extractMetadata gives null and
        // parseLong throws NumberFormatException.
        return Long.parseLong(duration);
    }

    public static boolean isVideoTooLarge(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(url);
        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        String frameRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
        // Released before parsing, which throws when metadata is missing.
        retriever.release();

        // The size is only logged and plays no part in the result.
        long fileSizeMb = FileSizes.fileSizeMb(url);
        long realDuration = Long.parseLong(duration);
        Log.d(TAG, "视频路径:" + url);
        Log.d(TAG, "视频码率:" + bitrate);
        Log.d(TAG, "视频宽度：" + width);
        Log.d(TAG, "视频长度：" + realDuration);
        Log.d(TAG, "视频Frame:" + frameRate);
        Log.d(TAG, "视频大小：" + fileSizeMb + "mb");
        // parseInt throws if width is absent, so such a file fails here instead of returning
        // false.
        int widthInt = Integer.parseInt(width);

        // The int bitrate is promoted to double for the comparison. For example, 4000000 exceeds
        // 2097152 × 1.7 = 3565158.4 and returns true, while 3000000 returns false.
        int bitrateInt = Integer.parseInt(bitrate);

        // 码率超过阈值即认为视频过大
        return bitrateInt > MAX_SIZE_BYTES * SIZE_RATIO;
    }

    public static String saveBitmapToFile(Context c, Bitmap bitmap) throws IOException {
        Random rand = new Random();
        // Uses the same naming scheme as ImageCompressor: the current second plus a random int,
        // which may be negative.
        File destinationFile = new File(c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), (System.currentTimeMillis()/1000+rand.nextInt())+".jpg");
        FileOutputStream fos = new FileOutputStream(destinationFile);
        // Writes a quality-100 JPEG; the method returns the absolute path rather than the File.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();
        return destinationFile.getAbsolutePath();
    }
}
