/*
 * Grabs one frame from an already prepared MediaMetadataRetriever and always releases the
 * retriever, even when the grab throws, so the retriever cannot be reused afterwards.
 */
package com.dorlelin.myapplication.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class VideoFrames {
    public static Bitmap captureFrame(MediaMetadataRetriever retriever) throws IOException {
      try {
            // 取一帧
            return retriever.getFrameAtTime();
        } finally {
            //MediaMetadataRetriever对象使用完之后，需要调用release()方法以释放资源。
            retriever.release();
        }
    }
}
